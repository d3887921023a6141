/*
 * Decodes microphone audio sent as two alternating tones into checked byte frames. A reader thread
 * pulls 1024-sample chunks from AudioRecord and appends them, under a shared lock, to a buffer
 * that holds one second of samples. A low-priority decode thread is started on demand. It measures
 * runs of non-negative samples between rising zero crossings, turns groups of cycles into bits,
 * groups of 11 bits into bytes, and bytes between a 0x5A header and an 0xA5 tail into a payload.
 * Bit and frame progress is kept in lists across buffer passes, and a tone mismatch clears it.
 * Results and signal-state changes reach the Listener on the Android main thread through one-shot
 * RxJava observables.
 */
package com.dalbevik.patrol.nfc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.dalbevik.libs.utils.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * 数字接收端
 *
 */
public class FskReceiver {

    //移动范围平均值
    private final int lowMin;
    /**
     * lowMin..lowMax and highMin..highMax bound how many non-negative samples one cycle may
     * contain to count as the low or the high tone; all four are computed once in the constructor.
     */
    private final int lowMax;
    private final int highMin;
    private final int highMax;

    /**
     * Both callbacks are posted to the main thread. onFrame receives the payload with the length
     * and checksum bytes removed. onSignalChanged receives false when recording starts or stops,
     * and true once enough bits have decoded without error.
     */
    interface Listener {
        void onFrame(ArrayList<Integer> orders);

        void onSignalChanged(boolean detected);
    }

    private Listener listener;
    private AudioRecord audioRecord;
    /**
     * These defaults are overwritten by the constructor, but the field initializers below run
     * first and read them.
     */
    private int sampleRate = 40000;//采样率
    private int unitSamples = 1000;
    private int lowPeriod = 1000;
    private int highPeriod = 2000;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;//单声道输入

    // 信号波形的周期，其实就是单元数量
    private int highPeriodUnits = highPeriod / unitSamples;
    private int lowPeriodUnits = lowPeriod / unitSamples;
    //最小缓冲区大小
    private int bufferSize = 1024;
    // 总共最多存放1s的音频数据
    private ShortBuffer buffer;
    /**
     * Set by startDecodeThread and cleared by stopDecodeThread; the decode loop keeps iterating
     * only while it is true.
     */
    private boolean running = false;
    /**
     * Set by feedSamples. It is cleared by decodeBuffer when fewer than bufferSize samples remain,
     * which makes the decode loop stop its own thread.
     */
    private boolean dataReady = false;  // 有未处理的数据
    private boolean signalDetected = false;  // 是否监听到信号
    // 解码线程
    private Thread decodeThread;
    /**
     * Each iteration takes the lock, so feedSamples blocks while a decode pass runs. When
     * dataReady is false, the thread calls stopDecodeThread on itself; that clears running and
     * ends the loop, and the next feedSamples call starts a fresh thread.
     */
    protected Runnable decodeTask = new Runnable() {
        @Override
        public void run() {
            while (running) {
                synchronized (lock) {
                    if (dataReady) {
                        decodeBuffer();
                    } else {
                        // 没有待处理的数据时停止解码线程
                        stopDecodeThread();
                    }
                }
            }
        }
    };
    // 原始数据锁
    private final Object lock = new Object();
    // 待处理的数据数量
    private int pendingCount = 0;

    // 记录处理后的信号点
    private ArrayList<Integer> positivePulses = new ArrayList<>();

    // 正负周期之间的解码数据结果
    private ArrayList<Integer> decodedBits = new ArrayList<>();

    // 解码完一个字节后保存起来
    private ArrayList<Integer> frameBytes = new ArrayList<>();

    // 已解码的比特计数
    private int idleCount = 0;

    /**
     * 设置帧听器
     *
     * @param listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 获取是否监听到信号
     *
     * @return
     */
    public boolean isSignalDetected() {
        return signalDetected;
    }

    /**
     * 构造函数
     *
     * @param sampleRate
     * @param unitSamples
     * @param lowPeriod
     * @param highPeriod
     */
    public FskReceiver(int sampleRate, int unitSamples, int lowPeriod, int highPeriod) {
        this.sampleRate = sampleRate;
        this.unitSamples = unitSamples;
        this.lowPeriod = lowPeriod;
        this.highPeriod = highPeriod;

        // Recomputed from the arguments because the field initializers used the default periods.
        lowPeriodUnits = lowPeriod / unitSamples;
        highPeriodUnits = highPeriod / unitSamples;
        //低频1的周期范围（包含开始与结束的1）
        int lowPeriodRange = sampleRate / lowPeriod / 2;
        //高频0的周期范围（低周期2个1包含在其中）
        int highPeriodRange = sampleRate / highPeriod / 2;
        //移动范围(前后容错)
        int m = (lowPeriodRange - highPeriodRange) / 2;
        // Worked example with sampleRate 40000, lowPeriod 1000 and highPeriod 2000: lowPeriodRange
        // is 20, highPeriodRange is 10 and m is 5, giving a low range of 15..25 and a high range
        // of 5..15. Both ranges contain 15, and decodeBuffer tests the low range first, so a count
        // of 15 is read as low.
        lowMin = lowPeriodRange - m;
        lowMax = lowPeriodRange + m;
        highMin = highPeriodRange - m;
        highMax = highPeriodRange + m;
        Logger.logObject("正数范围值：" + lowMin + " " + lowMax + " " + highMin + " " + highMax);
        // 总共最多存放1s的音频数据
        buffer = ShortBuffer.allocate(sampleRate);
    }

    // 数据解码
    private void decodeBuffer() {
        // Fewer samples than bufferSize are left buffered, and dataReady is cleared so the decode
        // thread exits until feedSamples adds more.
        if (pendingCount < bufferSize) {
            dataReady = false;
            return;
        }
        // The scan always starts at index 0, because the earlier put left the position at
        // pendingCount.
        buffer.position(0);
        //保存上一个正数数据
        short pre = 0;
        //当前正数个数
        int count = 0;
        // Index of the last rising edge that was classified; the samples from this index on are
        // kept for the next pass.
        int maxDeleteIndex = 0;
        for (int i = 0; i < pendingCount; i++) {
            // The first sample only seeds pre and is not counted. After compaction it is the edge
            // sample kept from the previous pass, which was already counted there.
            if (i == 0) {
                pre = buffer.get();
                continue;
            }
            short cur = buffer.get();
            //小于0数据只判断器前一个数据是否计数
            if (cur >= 0) {
                count++;
            }
            // Only a rising crossing (a negative sample followed by a non-negative one) ends a
            // cycle. At that point count holds the non-negative samples since the last classified
            // edge, including this one. Crossings with 3 or fewer counted samples are ignored and
            // count keeps growing, so short noise dips do not split a cycle.
            if (!(pre < 0 && cur >= 0)) {
                pre = cur;
                continue;
            }
            //上一个负数与当前正数组合起来才算一个单元
            if (count > 3) {
                // 记录当前信号类型
                positivePulses.add(count);
                //相同信号不能超过阈值，否则判断异常
                if (count >= lowMin && count <= lowMax) {
                    // More entries than one bit needs means cycles of the other tone were pending
                    // when this low cycle arrived. This is treated as a tone change: all bit and
                    // frame state is dropped, and the list restarts with just this cycle.
                    if (positivePulses.size() > lowPeriodUnits) {
                        Logger.logObject("Low无效，频率变换：" + decodedBits + " 正数个数：" + positivePulses);
                        idleCount = 0;
                        positivePulses.clear();
                        decodedBits.clear();
                        frameBytes.clear();
                        positivePulses.add(count);
                    }
                    //周期一致则结束
                    if (lowPeriodUnits == positivePulses.size()) {
                        // The last entry is the current count, already known to be in range, so
                        // only the earlier lowPeriodUnits - 1 entries are checked. With
                        // lowPeriodUnits 1 the loop is empty and every low cycle becomes a 1 bit.
                        boolean isLow = true;
                        for (int j = 0; j < lowPeriodUnits - 1; j++) {
                            int value = positivePulses.get(j);
                            if (value < lowMin || value > lowMax) {
                                isLow = false;
                                break;
                            }
                        }
                        if (isLow) {
                            decodedBits.add(1);
                            decodeBit(decodedBits, 1);
                        } else {
                            Logger.logObject("Low无效，不符合周期性：" + decodedBits);
                            idleCount = 0;
                            decodedBits.clear();
                            frameBytes.clear();
                        }
                        positivePulses.clear();
                    }
                } else if (count >= highMin && count <= highMax) {
                    // Same handling as the low branch, applied to the high tone.
                    if (positivePulses.size() > highPeriodUnits) {
                        Logger.logObject("High无效，频率变换：" + decodedBits + " 正数个数：" + positivePulses);
                        idleCount = 0;
                        positivePulses.clear();
                        decodedBits.clear();
                        frameBytes.clear();
                        positivePulses.add(count);
                    }
                    // Example with highPeriodUnits 2 and counts 10 then 11: the first cycle leaves
                    // one entry, the second makes two, the first entry is checked against 5..15,
                    // and a 0 bit is emitted.
                    if (highPeriodUnits == positivePulses.size()) {
                        boolean isHigh = true;
                        for (int j = 0; j < highPeriodUnits - 1; j++) {
                            int value = positivePulses.get(j);
                            if (value < highMin || value > highMax) {
                                isHigh = false;
                                break;
                            }
                        }
                        if (isHigh) {
                            decodedBits.add(0);
                            decodeBit(decodedBits, 0);
                        } else {
                            Logger.logObject("High无效，不符合周期性：" + decodedBits);
                            idleCount = 0;
                            decodedBits.clear();
                            frameBytes.clear();
                        }
                        positivePulses.clear();
                    }
                } else {
                    // A count outside both ranges resets pulse, bit, frame and signal-detection
                    // progress.
                    Logger.logObject(pre + " " + cur + "频率不对：" + count);
                    idleCount = 0;
                    positivePulses.clear();
                    decodedBits.clear();
                    frameBytes.clear();
                }
                maxDeleteIndex = i;//记录删除的最后一个索引
                count = 0;
            }
            pre = cur;
        }

        //数据未发生变化返回
        if (maxDeleteIndex == 0) {
            // No edge was classified in this pass, so every pending sample is dropped instead of
            // being carried over.
            buffer = ShortBuffer.allocate(sampleRate);
            pendingCount = 0;
            return;
        }
        //删除处理过的数据
        short[] ori = buffer.array();
        // Samples from the last classified edge onward are moved to the front. For example,
        // pendingCount 1024 with maxDeleteIndex 1000 leaves 24 samples, with the edge sample
        // first.
        buffer = ShortBuffer.allocate(sampleRate);
        pendingCount -= maxDeleteIndex;
        for (int i = 0; i < pendingCount; i++) {
            buffer.put(ori[maxDeleteIndex + i]);
        }
    }

    // 启动解码线程
    private void startDecodeThread() {
        // Called from feedSamples for every chunk; it returns at once while a decode thread is
        // running.
        if (running) {
            return;
        }
        running = true;
        decodeThread = new Thread(decodeTask);
        decodeThread.setPriority(Thread.MIN_PRIORITY);
        decodeThread.start();
    }

    private void stopDecodeThread() {
        // Acts only while a live decode thread exists. In this file it is called from the decode
        // thread itself, so interrupt only flags that thread, and the loop ends because running is
        // now false.
        if (!running || decodeThread == null || !decodeThread.isAlive()) {
            return;
        }
        running = false;
        decodeThread.interrupt();
    }

    public void startRecording() {
        // Reports false to the listener on the main thread before the microphone is opened,
        // whether or not recording then succeeds.
        signalDetected = false;
        if (listener != null) {
            io.reactivex.Observable.just(false).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new photo.picker.http.BaseSubscriber<Boolean>() {
                @Override
                public void onNext(Boolean o) {
                    listener.onSignalChanged(signalDetected);
                }
            });
        }

        // Minimum buffer size from AudioRecord for this rate, channel setting and 16-bit format.
        // The read loop below uses its own fixed chunk size of bufferSize.
        int bufferSize100ms = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        try {
            // Any previous recorder is released before a new one is created.
            if (audioRecord != null) {
                audioRecord.release();
            }
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSize100ms
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Construction can throw or leave the recorder uninitialized; in either case recording is
        // not started.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            return;
        }
        try {
            audioRecord.startRecording();
            // The reader captures this instance, so it stops once this recorder leaves the
            // recording state (for example after stopRecording), even if the field is later
            // replaced.
            final AudioRecord record = audioRecord;
            Runnable readMicTask = new Runnable() {
                @Override
                public void run() {
                    Logger.logObject("开始读数据：");
                    while (record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        short[] data = new short[bufferSize];

                        // Blocks until samples arrive; a zero or negative result, such as an error
                        // code, skips the feed.
                        int count = record.read(data, 0, bufferSize);
                        if (count > 0) {
                            // 数据向解码线程提交
                            feedSamples(data);
                        }
                    }
                }
            };
            Thread readMicThread = new Thread(readMicTask);
            readMicThread.setPriority(Thread.MAX_PRIORITY);
            readMicThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        // Clears the flag and reports false on the main thread. Stopping the recorder also ends
        // the reader loop, whose condition requires the recording state.
        signalDetected = false;
        if (listener != null) {
            io.reactivex.Observable.just(false).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new photo.picker.http.BaseSubscriber<Boolean>() {
                @Override
                public void onNext(Boolean o) {
                    listener.onSignalChanged(o);
                }
            });
        }

        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.stop();
            audioRecord.release();
        }
    }

    /**
     * Averages each left/right pair into one sample, and the byte cast then keeps only the low 8
     * bits, sign-extended. For 1000 and 1200, the average 1100 (0x44C) becomes 0x4C, which is 76.
     * An odd trailing sample is ignored.
     */
    protected short[] toMono(short[] samples) {
        //左右声道取平均，只保留低字节
        short[] newData = new short[samples.length / 2];
        for (int i = 0; i < samples.length - 1; i += 2) {
            byte newVal = (byte) ((samples[i] + samples[i + 1]) / 2);
            newData[i / 2] = (short) newVal;
        }
        return newData;
    }

    /**
     * 指令解码
     */
    private void decodeFrame(ArrayList<Integer> data, int order) {
        // data is frameBytes, with order already appended as its last element.
        int len = data.size();
        // A header always resets the frame to just the header, so any bytes collected before a
        // repeated header are discarded.
        if (order == 0x5A) {
            //收到帧头时重新开始
            if (len > 1) {
                data.clear();
                data.add(order);
            }
            return;
        } else if (order == 0xA5) {
            Logger.logObject("包含帧头帧尾的数据：" + data.toString());
            ArrayList<Integer> realData;
            //包含帧头才行
            if (data.indexOf(0x5A) == 0) {
                //解码数据在中间，所以至少需要4个数并且满足校验和大小正确
                if (len >= 4) {
                    //转义并去除帧头帧尾
                    realData = new ArrayList<>();
                    // Restores the bytes between header and tail. An 0xE7 and the byte after it
                    // become one byte according to the table below, an unrecognized second byte
                    // yields nothing, and an 0xE7 that is the last inner byte is dropped.
                    for (int i = 1; i < len - 1; i++) {
                        int b = data.get(i);
                        if (b == 0xE7) {
                            if (i + 1 < len - 1) {
                                b = data.get(i + 1);
                                if (b == 0x00) {
                                    realData.add(0x5A);
                                } else if (b == 0x01) {
                                    realData.add(0xA5);
                                } else if (b == 0x02) {
                                    realData.add(0xE7);
                                }
                            }
                            i++;//增加索引
                            continue;
                        }
                        realData.add(b);
                    }
                    // The first restored byte is the payload length, and it must be followed by
                    // exactly that many payload bytes plus one checksum byte. Example: 01 10 11 is
                    // length 1, payload 0x10 and checksum 0x11 = (1 + 0x10) % 256.
                    int targetLen = realData.isEmpty() ? -1 : realData.remove(0);
                    //实际数据和真是校验和才行
                    if (targetLen >= 0 && realData.size() == targetLen + 1) {
                        int checkSum = realData.get(targetLen);
                        realData.remove(targetLen);
                        int sum = targetLen;//字节长度也需要加入到校验和
                        for (int i = 0; i < targetLen; i++) {
                            sum += realData.get(i);
                        }
                        if ((sum % 256) == checkSum) {
                            Logger.logObject("校验通过：" + realData);
                            StringBuilder sb = new StringBuilder();
                            for (int x : realData) {
                                sb.append(String.format("%02x,", x));
                            }
                            Logger.logObject("校验通过(16进制)：" + sb.toString());
                            if (listener != null) {
                                // Posts the checked payload to the listener on the main thread.
                                io.reactivex.Observable.just(realData).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                        .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new photo.picker.http.BaseSubscriber<ArrayList<Integer>>() {
                                    @Override
                                    public void onNext(ArrayList<Integer> order) {
                                        listener.onFrame(order);
                                    }
                                });
                            }
                        } else {
                            Logger.logObject("校验不通过");
                        }
                    } else {
                        Logger.logObject("实际数据长度不符合");
                    }
                } else {
                    Logger.logObject("数据长度不符合");
                }
            }
            //清空数据
            data.clear();
            return;
        }
        //在无头部下需要截断
        if (len == 1) {
            // A non-header byte that is the only element has no header before it, so it is
            // dropped; as a result frameBytes only grows after a 0x5A.
            data.clear();
        }
    }


    // 接收录音数据
    private void feedSamples(short[] samples) {
        // Runs on the reader thread and holds the same lock as the decode loop, so buffer and
        // pendingCount are not changed by both threads at once.
        synchronized (lock) {
            // 双声道数据先转换为单声道
            if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                // Applies only when channelConfig is stereo; the conversion halves the sample
                // count.
                samples = toMono(samples);
            }
            //没处理过来，清空当前数据
            if ((pendingCount + samples.length) > sampleRate) {
                // The buffer holds sampleRate samples. If this chunk would not fit, every
                // unprocessed sample is dropped, and decoding resumes from this chunk.
                Log.d("fsk_data2", "处理不过来了：" + pendingCount);
                buffer = ShortBuffer.allocate(sampleRate);
                pendingCount = 0;
            }
            // 数据写入临时缓存
            buffer.position(pendingCount);
            buffer.put(samples);
            pendingCount += samples.length;
            dataReady = true;
            // Has no effect while a decode thread is already running.
            startDecodeThread();
        }
    }

    //解码bit数据
    private void decodeBit(ArrayList<Integer> data, int bit) {
        //累计解码的比特数超过1100则认为监听到信号
        if ((++idleCount) > 1100) {
            //重置
            idleCount = 0;
            // idleCount counts bits since the last decode error and is zeroed by every error in
            // decodeBuffer. After 1101 such bits the flag turns true, and the listener is told
            // once on the main thread. Only startRecording and stopRecording set the flag back to
            // false.
            if (!signalDetected) {
                signalDetected = true;
                if (listener != null) {
                    io.reactivex.Observable.just(true).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new photo.picker.http.BaseSubscriber<Boolean>() {
                        @Override
                        public void onNext(Boolean o) {
                            listener.onSignalChanged(o);
                        }
                    });
                }
            }
        }
        // data is decodedBits, which already ends with bit. It grows one bit at a time and is
        // tested only at exactly 11 bits: a start 0, eight data bits least significant first, a
        // parity bit, and a stop 1.
        if (data.size() != 11) {
            return;
        }
        Logger.logObject("11位数字信号：" + data);
        //数据规则1（开始位Bit0应该是低电平0）,起始符0x5A对应的信号为01011010
        if (data.get(0) == 0 && bit == 1) {
            //数据规则2（第10位Bit9应该是奇偶校验位）
            StringBuilder sb = new StringBuilder();
            // Example for 0x5A: the bits are 0, 0,1,0,1,1,0,1,0, 0, 1. Prepending data bits 1..8
            // gives the string 01011010, which is 0x5A; its four 1s give parity 0, matching bit 9.
            int totalOne = 0;
            for (int i = 1; i < 9; i++) {
                int b = data.get(i);
                totalOne += b;
                sb.insert(0, b);
            }
            int code = Integer.parseInt(sb.toString(), 2);
            int checkSum = data.get(9);
            // Even parity: the parity bit equals the count of 1s mod 2.
            if ((totalOne % 2) == checkSum) {//校验通过才移出数据
                data.clear();
                frameBytes.add(code);
                // decodeFrame receives frameBytes with this byte already appended.
                decodeFrame(frameBytes, code);
            } else {
                data.remove(0);
                int len = data.size();
                // On error, the first bit is dropped, then leading bits until one is a 0, so the
                // next candidate start bit begins the window.
                for (int i = 0; i < len; i++) {
                    if (data.get(0) == 0) {
                        break;
                    }
                    data.remove(0);
                }
            }
        } else {
            // A bad start or stop bit gets the same one-bit slip as a parity error.
            data.remove(0);
            int len = data.size();
            for (int i = 0; i < len; i++) {
                if (data.get(0) == 0) {
                    break;
                }
                data.remove(0);
            }
        }
    }


}
