/*
 * Decodes the first track of a media source to 16-bit PCM and plays it through an AudioTrack on a
 * worker thread. load must succeed first: it opens a MediaExtractor, rejects a non-audio track 0,
 * caches sample rate, channel count and duration, and starts a MediaCodec decoder for the track's
 * MIME type. start runs the decode loop on a new thread. That loop hands each compressed sample to
 * the Callback before queueing it and writes decoded output to the AudioTrack. When the loop ends,
 * it releases the track, decoder and extractor and sets the state back to 0. stop sets a volatile
 * flag that the loop checks on each pass, then joins the thread.
 */
package com.briviLio.midea;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class lxMp3ToPcm
{
    /**
     * Receives events from the decode thread: onFormatChanged once with the extractor's track
     * format before decoding starts, and onOutputBuffers for each compressed sample read from the
     * extractor, not for decoded PCM.
     */
    public interface Callback
    {
        void onOutputBuffers(ByteBuffer buf, MediaCodec.BufferInfo bufferInfo);

        void onFormatChanged(MediaFormat format);
    }

    private MediaExtractor mExtractor;
    private MediaFormat mFormat;
    private MediaCodec mDecoder;
    /**
     * Wait in microseconds for each dequeue of an input or output codec buffer, so one loop pass
     * waits at most about two such timeouts plus the 5 ms sleep.
     */
    private final static int TIMEOUT_US = 5000;

    /**
     * Read by the decode thread for every sample; stop clears it only after the join, so no
     * callback arrives once stop returns.
     */
    public Callback mCallback = null;
    private int mSampleRate = 0;  // 采样率
    private int mChannel    = 0;  // 通道数
    private long mDurationUs= 0;  // 时长
    //播放状态,0无状态，1已启动、2正在播放
    private int mState = 0;
    private Thread mThread = null;

    private static final String TAG = "xxh lxMp3ToPcm";

    /**
     * Caches rate, channels and duration only for an audio MIME type; these values later size the
     * AudioTrack. A duration of 185000000 µs logs as 185s, because integer division drops the
     * fraction.
     */
    private void onPrintfAudioFormat(MediaFormat mf){
        if (mf == null) return;
        Log.d(TAG, "format:" + mf);
        String mime = mf.getString(MediaFormat.KEY_MIME);
        if (!mime.startsWith("audio/"))
            return;
        mSampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        mChannel = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mDurationUs = mf.getLong(MediaFormat.KEY_DURATION);
        Log.d(TAG, "MIME:" + mime +
                "  采样率:" + mSampleRate +
                "  通道:" + mChannel +
                "  时间:" + mDurationUs / 1000000 + "s");
    }
    // 0载入成功,-1 url无效, -2 文件非音频类型，-3文件解析器启动失败
    public int load(String url)
    {
        // A null url returns -1 before any extractor is created.
        if (url == null) return -1;
        Log.w(TAG, "url: " + url);

        try {
            mExtractor = new MediaExtractor();
            mExtractor.setDataSource(url);
            // Only track 0 is examined, so a file whose audio is on a later track is rejected with
            // -2.
            mFormat = mExtractor.getTrackFormat(0);
            String mime = mFormat.getString(MediaFormat.KEY_MIME);

            if (mime != null && mime.startsWith("audio/")) {
                mExtractor.selectTrack(0);
            }else{
                // Releasing on rejection keeps no extractor open and lets a later load start
                // fresh.
                mExtractor.release(); mExtractor = null;
                return -2;
            }

            // 打印音频信息
            onPrintfAudioFormat(mFormat);

            // The decoder is picked by the track's MIME type, configured with the extractor's
            // format and started here, so start only has to hand it to the worker thread.
            mDecoder = MediaCodec.createDecoderByType(mime);
            mDecoder.configure(mFormat, null /* surface */, null /* crypto */, 0 /* flags */);
            mDecoder.start();

        } catch (IOException e) {
            e.printStackTrace();
            // setDataSource and createDecoderByType are the calls here that throw IOException; the
            // extractor is released so a retry begins from scratch.
            if (mExtractor != null)
                {mExtractor.release(); mExtractor = null;}
            return -3;
        }
        return 0;
    }
    /**
     * Shared between stop on the caller's thread and the decode loop; volatile so the loop sees
     * the change without locking.
     */
    private volatile boolean eosReceived = false;
    public int start(Callback callback)
    {
        // mDecoder is set by a successful load and becomes null when a decode run ends, so calling
        // start again after a finished run returns -1 unless load is called first.
        if (mDecoder == null)
            return -1;
        mCallback = callback;
        mState = 1;
        mThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                eosReceived = false;
                decodeAndPlay();
            }
        });
        mThread.start();
        return 0;
    }
    public int state(){return mState;}
    public void stop()
    {
        // Setting the flag first makes the loop exit at its next check; the interrupt cuts short
        // the 5 ms sleep, and join blocks the caller until the thread has released the codec,
        // extractor and AudioTrack.
        eosReceived = true;
        if (mThread != null){
            mThread.interrupt();
            try {
                mThread.join();
            }catch (Exception ex){ex.printStackTrace();}
        }
        mCallback = null;
    }
   // 该函数是一个同步转换函数，会阻塞调用函数
    private void decodeAndPlay()
    {
        //创建AudioTrack，传入对应的参数，进行PCM播放
        mState = 2; // 解码中
        // Any channel count other than 2 plays as mono: 1 gives MONO, 2 gives STEREO, 6 also gives
        // MONO.
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;//单声道
        if (mChannel == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;//立体声
        }
        // The track is built in streaming mode with exactly the platform minimum buffer for this
        // rate and layout, so write blocks until there is room.
        int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();//开始播放

        ByteBuffer           sampleBuf = ByteBuffer.allocate(1024*1024);
        MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();

        if (mCallback != null)
            mCallback.onFormatChanged(mFormat);

        // Buffers are indexed by the values dequeueInputBuffer and dequeueOutputBuffer return; the
        // output array must be refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
        ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // Each pass feeds at most one input sample and drains at most one output buffer; when no
        // input buffer is free, continue skips the output drain for that pass.
        while (!eosReceived) {
            try{Thread.sleep(5);} catch (InterruptedException iex) {}
            int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            if (inIndex < 0) continue;
            ByteBuffer buffer = inputBuffers[inIndex];
            int sampleSize = mExtractor.readSampleData(buffer, 0);
            if (sampleSize < 0) {
                Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM  " + buffer.capacity());
                // An empty buffer carrying the end-of-stream flag tells the decoder that no more
                // input follows; the loop goes on until that flag comes back on an output buffer.
                mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                long presentationTimeUs = mExtractor.getSampleTime();
                // The callback gets the extracted sample before decoding, copied into sampleBuf at
                // offset 0 with the sample's time. sampleBuf is reused for every sample, so the
                // callback must use it before returning. A sample over 1 MiB makes put throw
                // BufferOverflowException.
                if (mCallback != null) {
                    sampleBuf.clear();
                    byte[] bytes = new byte[sampleSize];
                    buffer.get(bytes);
                    sampleBuf.put(bytes);
                    sampleInfo.set(0, sampleSize, presentationTimeUs, 0);
                    mCallback.onOutputBuffers(sampleBuf, sampleInfo);
                }
                // readSampleData wrote at offset 0, hence offset 0 here; advance then moves the
                // extractor to the next sample.
                mDecoder.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0 /* flags */);
                mExtractor.advance();
            }

            int outIndex = mDecoder.dequeueOutputBuffer(info, TIMEOUT_US);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // Only the output sample rate is applied, through setPlaybackRate; channel
                    // layout and encoding keep the values the track was built with.
                    MediaFormat format = mDecoder.getOutputFormat();
                    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    audioTrack.setPlaybackRate(sampleRate);
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    // A non-negative index is a filled PCM buffer: info.size bytes are copied out
                    // and written to the AudioTrack, then the buffer goes back to the codec with
                    // render false because no surface is attached.
                    ByteBuffer outBuffer = outputBuffers[outIndex];
                    byte[] outdata = new byte[info.size];
                    outBuffer.get(outdata);
                    audioTrack.write(outdata, 0, info.size);
                    outBuffer.clear();
                    mDecoder.releaseOutputBuffer(outIndex, false);
                    break;
            }
            // 已到达输出流结束标识
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.i(TAG, "转码成功++++++++++++++");
                break;
            }
        }
        //停止播放
        audioTrack.stop();
        audioTrack.release();
        Log.i(TAG, "转码结束");
        //停止解码器
        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }

        //释放资源
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        mState = 0;
    }
}
