/*
 * Kinds of question a bank entry can be: single choice, true/false, fill-in, short answer.
 */
package com.lanrania.module_custom.electrician

enum class QuestionType {
    SINGLE,
    TRUE_FALSE,
    FILL,
    SHORT_ANSWER
}
