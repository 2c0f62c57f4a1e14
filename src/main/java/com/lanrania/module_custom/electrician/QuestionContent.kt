package com.lanrania.module_custom.electrician

/** 题库中的一道题目及其答案和解析。 */
data class QuestionContent(
    val id: String,
    val type: QuestionType,
    val text: String,
    val options: List<String>,
    val answer: String,
    val explanation: String,
    val category: String = "电工基础",
    val version: String = "1.0"
)
