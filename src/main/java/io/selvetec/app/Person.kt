package io.selvetec.app

/**
 * One contact's details.
 */
data class Person(
    val first: String,
    val last: String,
    val emails: List<String>,
    val home: String,
    val work: String,
    val others: List<String>,
    val org: String,
    val notes: String,
    val photo: String,
) {
    // Given and family name, skipping the empty ones.
    val name get() = listOf(first, last).filter { it.isNotEmpty() }.joinToString(" ")
}
