/*
 * Extensions over ServerValidation's validation map of fields to message lists: flatten all
 * messages, join them, or read one field's.
 */
package uk.co.torvibex.bootstrap.data.network.models

fun <Field> ServerValidation<Field>.toList(): List<String> = validation.values.flatten()

fun <Field> ServerValidation<Field>.joinErrors(separator: String = "\n"): String =
    toList().joinToString(separator = separator)

operator fun <Field> ServerValidation<Field>.get(field: Field): List<String>? =
    validation[field]
