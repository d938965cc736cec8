/*
 * Stand-in for HMS Core's task type (com.huawei.hmf.tasks), which no registry here serves: a task
 * that is already finished with a result or an exception and calls each listener added to it.
 */
package com.huawei.hmf.tasks

class Task<T> private constructor(private val result: Result<T>) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        result.onSuccess { listener.onSuccess(it) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        result.onFailure { listener.onFailure(it as Exception) }
        return this
    }

    companion object {
        fun <T> success(value: T): Task<T> = Task(Result.success(value))
        fun <T> failure(exception: Exception): Task<T> = Task(Result.failure(exception))
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}
