// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which can't be had here:
// a task that has already completed with its result, and hands itself to each listener.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val result: T) {

    val isSuccessful = true

    val exception: Exception? = null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
