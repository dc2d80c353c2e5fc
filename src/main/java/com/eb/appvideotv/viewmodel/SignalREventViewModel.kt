package com.eb.appvideotv.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.eb.appvideotv.data.model.SignalREvent

class SignalREventViewModel : ViewModel() {

    private val _eventLiveData = MutableLiveData<SignalREvent>()
    val eventLiveData: LiveData<SignalREvent> = _eventLiveData

    fun emit(event: SignalREvent) {
        // Callable off the main thread. Rapid posts collapse to the last event.
        _eventLiveData.postValue(event)
    }

}
