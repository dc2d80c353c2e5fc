package com.eb.appvideotv.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.eb.appvideotv.data.model.SignalREvent

class SignalREventViewModel : ViewModel() {

    private val _eventLiveData = MutableLiveData<SignalREvent>()
    val eventLiveData: LiveData<SignalREvent> = _eventLiveData

    fun emit(event: SignalREvent) {
        // Callable off the main thread. Each event is set in turn on the main thread, so none is lost.
        Handler(Looper.getMainLooper()).post { _eventLiveData.value = event }
    }

}
