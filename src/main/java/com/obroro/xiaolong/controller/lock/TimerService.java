/*
 * Polls the server every three seconds for the user's riding state while a ride is on. getConnet
 * starts it: above API level 20 the service runs its own polling thread, and below that a
 * repeating alarm re-sends the start intent every 3000 ms, with each delivery polling once. Each
 * successful reply is posted through EventUtil, either the riding data or RIDE_FINISH, and some
 * replies also trigger a single location upload tagged with the bike number. stop cancels the
 * alarm and stops the service, whose onDestroy ends the thread.
 */
package com.obroro.xiaolong.controller.lock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.obroro.xiaolong.controller.main.CamelBikeFragment;
import com.obroro.xiaolong.controller.map.LocationTask;
import com.obroro.xiaolong.controller.map.OnLocationGetListener;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.ApiHelper;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.BaseDTOModel;
import com.obroro.xiaolong.model.PositionEntity;
import com.obroro.xiaolong.model.RidingModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.EventUtil;
import com.obroro.xiaolong.util.Refer;

/**
 * 获取与小车后台保持连接的服务
 */
public class TimerService extends Service {
    private static final String TAG = "TimerService";
    /**
     * True while a polling thread runs. It keeps repeated start commands from starting a second
     * thread, and onDestroy clears it.
     */
    private boolean pushthread = false;
    private int UPLOADE_LOCATION_TIMES = 5;//每5次请求开始上传一次位置
    /**
     * Counts riding replies, and an upload happens when it reads 0. With the limit of 5 it runs 0
     * to 6 and resets, so uploads fall on the 1st, 7th and 13th reply, about every 18 s at 3 s
     * polls.
     */
    private int getHttpTime = 0 ;//网络请求次数 用来控制上传位置次数
    /**
     * Created lazily in getHttp and also used by upLoaeLocation, which is reached only from
     * getHttp's callback, after the helper exists.
     */
    private ApiHelper apiHelper;
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents carrying flags "3", as getConnet builds them, start polling.
        // START_REDELIVER_INTENT makes the system redeliver the last intent if the process is
        // killed.
        if (intent != null && intent.getStringExtra("flags").equals("3")) {
            if (Build.VERSION.SDK_INT > 20) {
                if (!pushthread) {
                    getPushThread();
                }
            } else {
                getHttp();
            }
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * 5.0及以上用线程每3秒轮询一次
     */
    public void getPushThread() {
        // Set before the thread starts. onDestroy clears it, and the loop ends after its current 3
        // s sleep without polling again.
        pushthread = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (pushthread) {
                    try {
                        Thread.sleep(3000);
                        if (pushthread) {
                            getHttp();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop keeps going while pushthread
                        // stays true.
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }

    private void getHttp() {
        if (apiHelper==null) {
            apiHelper = new ApiHelper(this);
        }
        // Each poll builds a fresh delegate with no loading message, so failures appear only as
        // UplocdRidingDelegate's toasts.
        final String userId = ACache.get(this).getAsString("user_id");
        UplocdRidingDelegate httpUIDelegate = new UplocdRidingDelegate(this, new Refer<Toast>());
        apiHelper.getRiding(userId, httpUIDelegate, "", new ApiCallback<RidingModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RidingModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        EventUtil.post(data.getData());

                        // For example, after the sixth riding reply the count is 6, so it resets
                        // to 0 and this reply uploads.
                        if (getHttpTime>UPLOADE_LOCATION_TIMES){
                            getHttpTime = 0 ;
                        }
                        if (getHttpTime==0){
                            upLoaeLocation(userId , data.getData().getR6_BikeNo());
                        }
                        getHttpTime++;
                        Log.d(TAG , "骑行状态");
                    } else{
                        //收到服务器返回的非骑行状态后，通知骑行结束
                        EventUtil.post(CamelBikeFragment.RIDE_FINISH);
                        Log.d(TAG , "骑行停止");
                        // A reply without data names no bike: the last unlocked one is used.
                        upLoaeLocation(userId , data.getData() != null ? data.getData().getR6_BikeNo()
                                : ACache.get(TimerService.this).getAsString("denumber"));
                    }
                } else {
                    // Without a reply, the last unlocked bike is used.
                    upLoaeLocation(userId , ACache.get(TimerService.this).getAsString("denumber"));
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        // Ends the polling thread after its current sleep. A repeating alarm is not cancelled
        // here, only in stop.
        pushthread = false;
        super.onDestroy();
    }


    /**
     * 启动服务并与后台建立连接，每3000毫秒执行一次
     *
     * @param mContext
     */
    public static void getConnet(Context mContext) {
        // Above API 20 a single startService is enough because the thread keeps polling. Below
        // that, an RTC_WAKEUP alarm fires at once and then every 3000 ms, each time sending the
        // intent to onStartCommand. Failures are only printed.
        try {
            Intent it = new Intent(mContext, TimerService.class);
            it.putExtra("flags", "3");
            if (Build.VERSION.SDK_INT > 20) {
                mContext.startService(it);
            } else {
                PendingIntent pIntent = PendingIntent.getService(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3000, pIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止定时器
     *
     * @param mContext
     */
    public static void stop(Context mContext) {
        Intent it = new Intent(mContext, TimerService.class);
        // Matches getConnet's PendingIntent because extras are ignored when matching. The alarm
        // is cancelled and the service stopped, which ends the polling thread.
        PendingIntent pIntent = PendingIntent.getService(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        mContext.stopService(it);
    }

    //上报位置信息
    double mlatitude = 0 ;
    double mlongitude = 0;
    /**
     * Requests one location fix per call. When it arrives, the coordinates are stored and sent
     * with the user and bike number, and the reply is left to the base callback.
     */
    private void upLoaeLocation(final String userId , final String bike_number){

        LocationTask locationTask = new LocationTask(getApplicationContext());
        locationTask.setOnLocationGetListener(new OnLocationGetListener() {
            @Override
            public void onLocationGet(PositionEntity positionEntity) {
                mlatitude = positionEntity.latitue;
                mlongitude = positionEntity.longitude;
                apiHelper.sendRidingLocation(userId,bike_number,mlatitude,mlongitude,null,"",new ApiCallback<BaseDTOModel>(){
                                @Override
                                protected void onApiCallback
                                        (HttpResponse response, BaseDTOModel data)
                                {
                                    super.onApiCallback(response, data);
                                }
                            }
                        );
            }

            @Override
            public void onRegecodeGet(PositionEntity positionEntity) {

            }
        });

        locationTask.startSingleLocate();
    }
}
