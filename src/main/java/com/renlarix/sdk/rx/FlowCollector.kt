/*
 * Producers hand each result, wrapped in an Either, to emit.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either

interface FlowCollector<T> {
    fun emit(result: Either<T>)
}
