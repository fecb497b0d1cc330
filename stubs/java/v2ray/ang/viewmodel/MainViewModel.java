// Stand-in for the V2Ray library's view model: the server list and the running state that the ray
// VPN service broadcasts.
package v2ray.ang.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.tencent.mmkv.MMKV;

import java.util.Arrays;
import java.util.List;

import v2ray.ang.service.V2RayVpnService;
import v2ray.ang.util.AngConfigManager;

public class MainViewModel extends AndroidViewModel {
    private final MutableLiveData<Boolean> running = new MutableLiveData<>(false);
    private final MMKV serverStore = AngConfigManager.serverStore;
    public List<String> serverList = Arrays.asList(serverStore.allKeys());

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            running.setValue(intent.getBooleanExtra("running", false));
        }
    };

    public MainViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * This only listens, while the library's version also asks the service for its state, so a
     * service that is already running gets reported at once.
     */
    public void startListenBroadcast() {
        IntentFilter filter = new IntentFilter(V2RayVpnService.ACTION_STATE);
        if (Build.VERSION.SDK_INT >= 33) getApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else getApplication().registerReceiver(receiver, filter);
    }

    @Override
    protected void onCleared() {
        getApplication().unregisterReceiver(receiver);
    }

    public void remove_all_server() {
        serverStore.clearAll();
    }

    public String getSubscriptionId() {
        return "";
    }

    public void reloadServerList() {
        serverList = Arrays.asList(serverStore.allKeys());
    }

    public LiveData<Boolean> isRunning() {
        return running;
    }
}
