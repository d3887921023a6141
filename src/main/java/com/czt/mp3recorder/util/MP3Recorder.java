/*
 * Records mono 16-bit audio at 44100 Hz from the device microphone on a background thread and
 * encodes it chunk by chunk into an MP3 file through LameUtil. The caller sets the output path
 * with setPath, then startRecord launches the shared runnable, and stopRecord clears the volatile
 * flag that the read loop polls. The loop ends, LAME is flushed and closed, and the outcome is
 * reported to the RecorderListener through an Observable composed with
 * PatrolRepository.schedulers(). Every failure path releases the recorder, stream and encoder in
 * the finally block, then resets the flag.
 */
package com.czt.mp3recorder.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dalbevik.patrol.model.http.PatrolRepository;

import photo.picker.http.BaseSubscriber;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {

    private static final int DEFAULT_LAME_MP3_BIT_RATE = 32;
    private static final int DEFAULT_LAME_MP3_QUALITY = 7;

    private static final int DEFAULT_LAME_IN_CHANNEL = 1;
    /**
     * 得到音频的来源
     */
    private static final int audioSource = MediaRecorder.AudioSource.DEFAULT;
    private static final PCMFormat pcmFormat = PCMFormat.PCM_16BIT;
    /**
     * 设置输出声道数目
     */
    private static final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static final int sampleRateInHz = 44100;
    /** 一帧音频 帧的大小 每次从这个帧大小的缓冲区读取
     这里以最小缓存的160为一个单位，缓存的采样数取为160的倍数 */
    private static final int FRAME_COUNT = 160;
    private String path;//文件保存路径
    private int mBufferSize;
    private RecorderListener listener;

    /**
     * Shared between the caller's thread and the recording thread: startRecord sets it, stopRecord
     * and the end of the runnable clear it, and the read loop exits once it is false.
     */
    private volatile boolean mIsRecording = false;

    public MP3Recorder(RecorderListener listener) {
        this.listener = listener;
    }

    private void error(final String error) {
        // The message is wrapped in an Observable so that the listener is called through the
        // PatrolRepository scheduler transformer rather than directly from the recording thread.
        Observable.just(error).compose(PatrolRepository.schedulers()).subscribe(new BaseSubscriber<String>() {
            @Override
            public void onNext(String errors) {
                listener.recordError(error);
            }
        });

    }

    /**
     * 设置音频文件的地址
     */
    public void setPath(String path) {
        this.path = path;
        File file = new File(path);
        // A directory sitting at the target path is deleted so that the FileOutputStream opened
        // later can create a file there.
        if (file.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        // Missing parent directories are created now, because the runnable only opens the file and
        // does not create folders.
        File path_file = file.getParentFile();
        if (!path_file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            path_file.mkdirs();
        }

    }


    private Runnable runnable = new Runnable() {

        @Override
        public void run() {

            AudioRecord audioRecord = null;
            FileOutputStream os = null;
            boolean lameInited = false;
            long startTime = 0;
            long endTime = 0;
            try {

        /*
         * CHANNEL_IN_MONO 单声道录音，声音保存的时候只有单声道
         * CHANNEL_CONFIGURATION_STEREO 双声道录音，根据手机支持情况，
         * 而使录制的音频文件可能是单声道的，然后将音频复制到另一个声道，最后合成双声道
         *
         * .pcm声道在wav头上会有体现*/

                int bytesPerFrame = pcmFormat.getBytesPerFrame();//一个采样占多少位 这里是2字节,也就是16位 =整个录制的音频是由一个一个的采样，表示采样位大小
                mBufferSize =
                        AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_MONO,
                                pcmFormat.getAudioFormat());//最小缓存大小
                // The buffer size is rounded up to a whole number of 160-sample frames. For
                // example, if getMinBufferSize returned 3584 bytes, frameSize is 1792. 1792 % 160
                // is 32, so 128 is added to give 1920, and mBufferSize becomes 3840.
                int frameSize = mBufferSize / bytesPerFrame;//这里除以是为了变成把1帧音频数据看成一个采样，因为把一帧音频作为一个采样是没有意义的
                if (frameSize % FRAME_COUNT != 0) {
                    frameSize += (FRAME_COUNT - frameSize % FRAME_COUNT);
                    mBufferSize = frameSize * bytesPerFrame;
                }
                audioRecord = new AudioRecord(audioSource, sampleRateInHz,
                        channelConfig, pcmFormat.getAudioFormat(),
                        mBufferSize);

                LameUtil.init(sampleRateInHz, DEFAULT_LAME_IN_CHANNEL, sampleRateInHz,
                        DEFAULT_LAME_MP3_BIT_RATE,
                        DEFAULT_LAME_MP3_QUALITY);
                // This is set only after init succeeds, so the finally block calls LameUtil.close
                // just when the encoder was actually opened.
                lameInited = true;
                startTime = System.currentTimeMillis();


                audioRecord.startRecording();
                os = new FileOutputStream(new File(path));
                int bufferRead;
                int bufferSize = mBufferSize * 2;

                short[] orginBuffer = new short[mBufferSize];
                // The size follows LAME's usual worst-case output rule of 1.25 times the sample
                // count plus 7200 bytes, applied here to twice the buffer size.
                byte[] mp3Buffer = new byte[(int) (7200 + (bufferSize * 1.25))];

                while (mIsRecording) {
                    // Blocks until up to mBufferSize samples arrive. A zero or negative result is
                    // skipped, and the loop keeps polling the flag.
                    bufferRead = audioRecord.read(orginBuffer, 0, mBufferSize);// bufferRead是以采样来传值的，而不是以字节数来传值的
                    if (bufferRead > 0) {
                        // endTime adds up the samples read, not milliseconds. The check after the
                        // loop compares this count against 10.
                        endTime += bufferRead;
                        int encodedBytes =
                                LameUtil.encode(orginBuffer, orginBuffer, bufferRead, mp3Buffer);

                        if (encodedBytes > 0) {
                            // A failed chunk write is logged and ends the recording with an error.
                            try {
                                os.write(mp3Buffer, 0, encodedBytes);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The rethrown exception reaches the IOException handler below,
                                // which reports the file read/write error.
                                throw e;
                            }
                        }
                    }
                }
                audioRecord.stop();
                audioRecord.release();
                // Nulling the recorder here, and the stream and lameInited below, stops the
                // finally block from stopping or closing them a second time after a normal finish.
                audioRecord = null;
                int flushResult = LameUtil.flush(mp3Buffer);
                if (flushResult > 0) {
                    // Any bytes the flush reports are appended after the last encoded chunk and
                    // before the stream is closed.
                    os.write(mp3Buffer, 0, flushResult);
                }
                os.close();
                os = null;
                LameUtil.close();
                lameInited = false;
                if (endTime < 10) {
                    //未录制音频数据
                    Observable.just(0).compose(PatrolRepository.schedulers()).subscribe(new BaseSubscriber<Integer>() {
                        @Override
                        public void onNext(Integer integer) {
                            listener.recordError("录音文件太小，录音权限禁用或者设备不支持录音");
                        }
                    });

                } else {
                    Observable.just(0).compose(PatrolRepository.schedulers()).subscribe(new BaseSubscriber<Integer>() {
                        @Override
                        public void onNext(Integer integer) {
                            listener.recordFinish();
                        }
                    });
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                error("录音出错，文件找不到");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                error("录音出错，可能是录音权限禁用了");
            } catch (IOException e) {
                e.printStackTrace();
                error("文件读写出错");
            } catch (Exception e) {
                e.printStackTrace();
                // If the failure happened before startTime was set, startTime is still 0. The
                // difference is then huge, so the permission message is chosen instead of "too
                // short".
                if (System.currentTimeMillis() - startTime < 1000) {
                    error("录音时间太短");
                } else {
                    error("录音出错，可能是录音权限禁用了");
                }

            } finally {
                // This releases whatever was still open when an exception cut the normal path
                // short, stopping the recorder first only if it is still recording.
                if (audioRecord != null) {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                    audioRecord.release();
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (lameInited) {
                    LameUtil.close();
                }
            }

            // Clearing the flag here lets startRecord begin a new recording even when an error,
            // rather than stopRecord, ended the loop.
            mIsRecording = false;

        }
    };


    /**
     * 开始录音
     */
    public boolean startRecord() {
        // Returns false without starting a thread while the flag shows a recording in progress.
        if (mIsRecording) {
            return false;
        }
        mIsRecording = true;
        new Thread(runnable).start();
        return true;

    }

    /**
     * 停止录音
     */
    public void stopRecord() {

        // This only signals the loop. Flushing, closing and the listener callback happen later on
        // the recording thread.
        mIsRecording = false;
    }

    /**
     * 录音格式
     * {@link AudioFormat#ENCODING_PCM_8BIT}
     * {@link AudioFormat#ENCODING_PCM_16BIT}
     */
    private enum PCMFormat {
        /**
         * bytesPerFrame is the size in bytes of one sample at this encoding, and it is used to
         * convert the minimum buffer size from bytes to samples.
         */
        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),//PCM_8BIT=8位 = 1字节
        PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT); //16位 = 2字节

        private int bytesPerFrame;
        private int audioFormat;

        PCMFormat(int bytesPerFrame, int audioFormat) {
            this.bytesPerFrame = bytesPerFrame;
            this.audioFormat = audioFormat;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getBytesPerFrame() {
            return bytesPerFrame;
        }
    }

    /**
     * Each recording ends with exactly one of these callbacks, either an error message or a finish
     * notice.
     */
    public interface RecorderListener {
        //录音文件太小，录音权限禁用，录音文件找不到，设备不支持录音，读取文件出错
        void recordError(String errorMessage);

        //录音完成
        void recordFinish();
    }
}
