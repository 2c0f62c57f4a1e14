package com.lanrania.module_custom.electrician

/**
 * Keeps the requested category only when at least one question of that
 * category fits the given mode; otherwise falls back to "all".
 */
internal object ElectricianQuizPlanner {
    /**
     * Returns requestedCategory unchanged, or "all" when no question of that category fits the
     * mode.
     */
    fun resolveCategory(
        questions: List<QuestionContent>,
        mode: String,
        requestedCategory: String
    ): String {
        if (requestedCategory == "all") return requestedCategory
        return requestedCategory.takeIf { category ->
            questions.any { question ->
                val matchesMode = when (mode) {
                    "judge" -> {
                        // Judge mode also accepts short-answer questions, and single mode accepts
                        // fill questions.
                        question.type == QuestionType.TRUE_FALSE ||
                            question.type == QuestionType.SHORT_ANSWER
                    }
                    "single" -> question.type == QuestionType.SINGLE || question.type == QuestionType.FILL
                    else -> true
                }
                // A category with questions only of other types falls back to "all", so the quiz
                // never starts empty.
                matchesMode && question.category == category
            }
        } ?: "all"
    }
}
