package xone.runtime.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * View model of an edit view: its data object posts here each field that changes.
 */
public class XOneViewModel extends ViewModel {
    private final MutableLiveData<DataObjectHolder> liveData = new MutableLiveData<DataObjectHolder>();

    public MutableLiveData<DataObjectHolder> getLiveData() {
        return liveData;
    }
}
