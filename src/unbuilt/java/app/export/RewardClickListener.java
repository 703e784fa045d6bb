/*
 * Handles the positive button of the reward dialog by trying to load a rewarded video whose
 * outcome reaches the export callback. It arms a 90-second overall timeout first. It then checks
 * the remote switch, the activity state, SDK readiness, consent and the application. Any failed
 * check, or an exception while loading, delivers a zero, non-rewarded result through
 * RewardDelivery right away. When every check passes, a 30-second load timeout is posted before
 * the load starts.
 */
package app.export;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.emoji2.text.m_2;

import com.google.android.gms.internal.ads.qr;
import com.brarorio.nortemex.SysApplication;
import com.brarorio.nortemex.data.AppContextHolder;

import app.ads.RewardDelivery;
import app.ads.RewardLoadCallback;
import app.ads.RewardedAdGateway;
import app.config.CfgFlag;

import java.lang.ref.WeakReference;

import k5.BooleanRef;
import k5.Intrinsics;

import l2.o_2;

// =读取广告奖励再导出

public final class RewardClickListener implements DialogInterface.OnClickListener{
    public final Activity activity;
    public final Runnable onGranted;
    public RewardClickListener(Activity activity,Runnable onGranted){ this.activity=activity; this.onGranted=onGranted; }
    @Override public void onClick(DialogInterface dialogInterface,int which){
        Activity a=activity;
        Runnable r=onGranted;
        Intrinsics.e("$activity",a);
        final Context appCtx=a.getApplicationContext();
        BooleanRef done=new BooleanRef();
        BooleanRef rewarded=new BooleanRef();

        m_2 timeout=new m_2(done,rewarded,appCtx,11);
        RewardUtils.mainHandler.postDelayed(timeout,90_000L);
        o_2 grant=new o_2(timeout,done,appCtx,rewarded,r,17);
        RewardedAdGateway gw=RewardedAdGateway.instance;
        gw.getClass();
        // The credit per video is read once here, so a quota config change after this click does
        // not affect this load.
        int credit= AppContextHolder.rewardPerVideo;
        RewardDelivery red=new RewardDelivery(gw,grant);
        if(!CfgFlag.rem){ Log.d("RewardedAdGateway","激励视频取消：远程开关关闭"); red.deliver(0,false); return; }
        if(a.isFinishing()||a.isDestroyed()){ Log.d("RewardedAdGateway","激励视频取消：界面不可用"); red.deliver(0,false); return; }
        if(!gw.sdkReady||!gw.consentGranted){ Log.d("RewardedAdGateway","激励视频取消：SDK 未就绪或同意未取得"); red.deliver(0,false); return; }
        SysApplication app=AppContextHolder.application;
        if(app==null){ red.deliver(0,false); return; }
        // Only a weak reference to the activity goes to the load callback, so an activity that
        // finishes while the ad loads can still be collected.
        WeakReference<Activity> actRef=new WeakReference<>(a);
        // This is posted only after all checks pass; each early return above delivers failure
        // without scheduling it.
        gw.handler.postDelayed(red.timeoutTask,30_000L);
        try{
            String unit="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
            a2.g g=new a2.g(3);
            qr.a(app,unit,new e2.f_2(g),new RewardLoadCallback(gw,red,actRef,credit));
        }catch(Throwable t){ Log.e("RewardedAdGateway","激励视频加载异常",t); red.deliver(0,false); }

    }
}
