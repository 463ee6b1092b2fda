/*
 * A sealed result type; SuccessResult carries its value, which may be null.
 */
package com.renlarix.sdk.exception

sealed class Either<out T>

class SuccessResult<out T>(val value: T) : Either<T>()
