/*
 * Turns a frame index into frame data, and kind, fixed at construction, picks how. Kinds 0 and 1
 * look up the path at that index of a list and load it as RGBA at the stored size, with kind 1
 * forcing even dimensions. Kind 2 decodes bytes from a wrapped loader into a bitmap.
 */
package com.brarorio.nortemex.processor;

import app.ads.ipc.DeviceInfo;
import functions.UnaryFunction;
import runtime.ArityLambda;

import java.util.List;
import java.util.concurrent.ExecutorService;

public final class IndexedFrameMapper extends ArityLambda implements UnaryFunction {
    public final int kind;
    public final Object source;
    public final int width;
    public final int height;

    /**
     * Always sets kind 2. The loader is cast to ArityLambda, so a loader that is not one fails
     * here with a ClassCastException.
     */
    public IndexedFrameMapper(UnaryFunction frameLoader, int width, int height) {
        super(1);
        this.kind = 2;
        this.source = (ArityLambda) frameLoader;
        this.width = width;
        this.height = height;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        int height = this.height;
        int width = this.width;
        Object source = this.source;
        switch (kind) {
            case 0: {
                int intValue = ((Number) obj).intValue();
                ExecutorService executorService = BatchEffectRunner.executor;
                return BatchEffectRunner.loadFrameRgba((String) ((List) source).get(intValue), width, height);
            }
            case 1: {
                int intValue2 = ((Number) obj).intValue();
                ExecutorService executorService2 = BatchEffectRunner.executor;
                // 宽高向下取偶
                return BatchEffectRunner.loadFrameRgba((String) ((List) source).get(intValue2), width & 0x7ffe, height & 0x7ffe);
            }
            default: {
                int intValue3 = ((Number) obj).intValue();
                byte[] bArr = (byte[]) ((UnaryFunction) (ArityLambda) source).invoke(intValue3);
                // 数据不足一帧 RGBA 时返回 null
                return bArr != null && bArr.length >= width * height * 4 ? DeviceInfo.decodeBitmap(bArr) : null;
            }
        }
    }

    public IndexedFrameMapper(List list, int width, int height, int kind) {
        super(1);
        this.kind = kind;
        this.source = list;
        this.width = width;
        this.height = height;
    }
}
