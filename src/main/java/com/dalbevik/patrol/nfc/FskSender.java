/*
 * Encodes a list of byte values into a framed, escaped bit stream and plays it as two-tone audio
 * through AudioTrack. sendFrame builds the frame on an RxJava IO thread and appends its bits to
 * pendingBits. A thread started by startPlayback drains that list while the track is playing,
 * writing one precomputed sine block per bit. Queued bits are heard only after startPlayback;
 * stopPlayback ends the drain loop, and release frees the track.
 */
package com.dalbevik.patrol.nfc;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

public class FskSender {
    // 已添加的编码
    private final ArrayList<Integer> pendingBits = new ArrayList<>();
    // AudioTrack 负责播放 PCM 16 bit 单声道格式音频
    private AudioTrack audioTrack;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;//单声道输出
    private final short[] lowWave; // 1 的波形数据
    private final short[] highWave; // 0 的波形数据
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    // 构造函数
    public FskSender(int sampleRate, int unitSamples, int lowPeriod, int highPeriod) {
        // 波形数据数组长度
        int probeCount = sampleRate / unitSamples;
        // 各波形需要的周期
        int lowPeriodUnits = lowPeriod / unitSamples;
        // Example: sampleRate 40000, unitSamples 1000, lowPeriod 1000 and highPeriod 2000 give 40
        // samples per bit block, holding one cycle of the low tone (1000 Hz) or two cycles of the
        // high tone (2000 Hz).
        int highPeriodUnits = highPeriod / unitSamples;
        // 生成波长正弦波形数组
        lowWave = new short[probeCount];
        highWave = new short[probeCount];
        for (int i = 0; i < probeCount; i++) {
            double rad = 2 * Math.PI * i;
            // i / probeCount spans one bit block, so each wave completes a whole number of cycles
            // and starts and ends at zero, letting consecutive blocks join without a jump. 32767
            // is the 16-bit peak.
            lowWave[i] = (short) (32767 * Math.sin(lowPeriodUnits * rad / probeCount));
            highWave[i] = (short) (32767 * Math.sin(highPeriodUnits * rad / probeCount));
        }
        // 初始化audioTrack
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // Streaming mode with the minimum buffer size; write blocks until there is room.
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize,
                AudioTrack.MODE_STREAM
        );
    }

    /**
     * 发送帧数据
     * @param order
     */
    public void sendFrame(ArrayList<Integer> order) {
        if (order == null || order.isEmpty()) {
            return;
        }
        io.reactivex.Observable.just(order).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(codes -> {
                    ArrayList<Integer> bytes = new ArrayList<>();
                    //增加数据长度到数组第一个
                    int len = codes.size();
                    // Frame bytes before escaping are the length, the payload, then (length +
                    // payload sum) % 256. Example: [0x10] gives 01 10 11.
                    bytes.add(len);
                    //校验和包含数据长度
                    int checkSum = len;
                    for (int code : codes) {
                        bytes.add(code);
                        checkSum += code;
                    }

                    //增加校验和
                    bytes.add(checkSum % 256);
                    //除第一个索引都需要对数据进行转义处理
                    ArrayList<Integer> grandCodes = new ArrayList<>();
                    // The header here and the tail below are added outside the escape loop, so
                    // they stay raw. Any length, payload or checksum value equal to 0x5A, 0xA5 or
                    // 0xE7 becomes 0xE7 followed by a code.
                    grandCodes.add(0x5A);//第一个是0x5A表示不能做转义
                    for (int b : bytes) {
                        if (b == 0x5A) {
                            grandCodes.add(0xE7);
                            grandCodes.add(0x01);
                        } else if (b == 0xA5) {
                            grandCodes.add(0xE7);
                            grandCodes.add(0x02);
                        } else if (b == 0xE7) {
                            grandCodes.add(0xE7);
                            grandCodes.add(0x00);
                        } else {
                            grandCodes.add(b);
                        }
                    }
                    //增加结束符
                    grandCodes.add(0xA5);

                    ArrayList<Integer> newBytes = new ArrayList<>();
                    StringBuilder sb = new StringBuilder();
                    for (int code : grandCodes) {
                        String hex = String.format("%02x,", code);
                        sb.append(hex);
                        //起始
                        newBytes.add(0);
                        //校验变量
                        int checkBitSum = 0;
                        // byte 左移8次后变为0，每个字节输出8位
                        byte bitData = 1;
                        // Each byte becomes 11 bits: a start 0, eight data bits least significant
                        // first, a parity bit, and a stop 1. After 0x40 the shift gives
                        // (byte)0x80, which is -128; masking it with code still yields 0x80 when
                        // bit 7 is set, and the next shift wraps to 0, ending the loop. Example:
                        // 0x03 gives 0,1,1,0,0,0,0,0,0,0,1.
                        while (bitData != 0) {
                            if ((bitData & code) > 0) {
                                checkBitSum++;
                                newBytes.add(1);
                            } else {
                                newBytes.add(0);
                            }

                            bitData <<= 1;
                        }
                        //校验位
                        newBytes.add(checkBitSum % 2);
                        newBytes.add(1);
                    }
                    Log.d("fsk_data","发送数据(16进制)：" + sb.toString());

                    return newBytes;
                }).doOnNext((io.reactivex.functions.Consumer<ArrayList<Integer>>) bytes -> {
                    // 添加铃声数据到列表
                    synchronized (pendingBits) {
                        // The playback thread holds this lock while writing a batch, so a new
                        // frame may wait here until that batch is queued.
                        pendingBits.addAll(bytes);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new photo.picker.http.BaseSubscriber<ArrayList<Integer>>() {
            @Override
            public void onNext(ArrayList<Integer> integers) {
                Log.d("fsk_data2","发送数据：" + integers.toString());
            }
        });
    }


    // 开始播放
    public void startPlayback() {
        // play() must come first, because the feeder loop runs only while the play state is
        // PLAYING; stopPlayback ends the loop.
        audioTrack.play();
        // 提供 pcm 数据线程

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    synchronized (pendingBits) {
                        if (pendingBits.isEmpty()) {
                            try {
                                // Nothing in this class calls notify, so this wait is a 100 ms
                                // poll for new bits.
                                pendingBits.wait(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // 读取要发送的比特流数据，向音轨提供要输出的 PCM 数据
                        for (int bit : pendingBits) {
                            if (bit > 0) {
                                // 向音轨中输送 PCM
                                audioTrack.write(lowWave, 0, lowWave.length);
                            } else {
                                // 向音轨中输送 PCM
                                audioTrack.write(highWave, 0, highWave.length);
                            }
                        }
                        pendingBits.clear();
                    }
                }
                // Bits still queued when playback stops are discarded.
                synchronized (pendingBits) {
                    pendingBits.clear();
                }
            }
        }).start();
    }

    // 释放资源
    public void release() {
        // The track is stopped first and cannot be used again after release.
        stopPlayback();
        audioTrack.release();
    }

    // 停止播放
    public void stopPlayback() {
        // stop() is called only when the track is initialized and playing or paused.
        if ((audioTrack.getState() == AudioTrack.STATE_INITIALIZED) &&
                (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)) {
            audioTrack.stop();
        }
    }

}
