/*
 * Validates strings as email addresses or international phone numbers; each check must match the
 * whole string.
 */
package com.zendetor.base.ext

import java.util.regex.Pattern

val emailPattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}"

val phoneNumberPattern = "^((\\+)|(00))[0-9]{6,14}\$"

fun String.isPhone() = Pattern.matches(phoneNumberPattern, this)

fun String.isEmail() = Pattern.matches(emailPattern, this)
