/*
 * Encodes frames rendered onto an input Surface into H.264 with MediaCodec, and can mux them into
 * an MP4 file together with audio decoded by lxMp3ToPcm. The constructor configures and starts the
 * encoder, opens the muxer when a path is given and starts the audio. It then launches
 * lxEncoderThread, which drains encoder output into the muxer and forwards frames, SPS/PPS and a
 * stop notice to HwEncoderCallback. The encoder thread and the audio callbacks share the muxer
 * through methods synchronized on this object, and samples are dropped until RecordState reaches
 * 2. destroy ends the stream, stops the audio, joins the thread, and then releases the codec,
 * muxer and surface.
 */
package com.briviLio.midea;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class lxHwEncoder implements lxMp3ToPcm.Callback {
    /**
     * 硬编码回调接口
     */
    public  interface HwEncoderCallback {
        /**
         * Gets a copy of each frame whose flags equal 0 or exactly the key-frame flag. The pts is
         * rebased to the recording start while the muxer is writing; otherwise it is the encoder's
         * own time.
         */
        void lgHwEncoderH264(byte[] data, long pts, int flag);
        void lgHwEncoderStop();
        /**
         * Gets the csd-0 and csd-1 bytes, with the output size, each time the encoder reports a
         * format change.
         */
        void lgHwEncoderSpsPps(byte[] sps, byte[] pps, int Width, int  Height);
    }

    /**
     * <p>编码器遇到错误
     * */
    public interface ErrCallback {
        /**
         * 遇到了编码器，编码错误
         */
        void lxHwEncoderErrorCbk(lxHwEncoder lgHwEncoder);
    }

    private static final String TAG = "VideoEncoderCore";
    // 编码器的码率
    private static final int BIT_RATE = 2000* 4000;
    // 编码器的帧数
    private static final int FRAME_RATE =30;
    // 关键帧之间的间隔
    private static final int IFRAME_INTERVAL = 1;
    // 硬编码字符类型
    private static final String MIME_TYPE = "video/avc" ;

    // 视频/音频 按键帧的基准帧时间
    private long vStartPtsUs =0;
    /**
     * Zero means unset: the first sample on each track stores its time, and later times are
     * reduced by it. Example: video pts of 5,000,000 and then 5,033,333 µs are written as 0 and
     * 33,333.
     */
    private long aStartPtsUs =0;

    // 视频编码器
    private MediaCodec mVEncoder;
    private MediaCodec.BufferInfo mVBufferInfo;
    // 混合器
    private MediaMuxer mAVMuxer;
    // 编码Surface
    private Surface mInputSurface;

    private lxEncoderThread lgEThread ;

    // 音频数据生产类
    private lxMp3ToPcm mp3ToPcm = new lxMp3ToPcm();

    // 视频通道id  自动使用
    private int mVTrackIndex =-1;
    // 音频通道id  自动使用
    private int mATrackIndex =-1;

    /**
     * <p>本地数据回调
     */
    public HwEncoderCallback Interface=null;

    /**
     * <p>编码错误回调
     */
    public ErrCallback mErrCbk=null;

    /**
     * 0 after destroy, 1 once constructed, 2 after the muxer starts; only 2 lets samples reach the
     * file.
     */
    private int RecordState =0;



    /**
     * Lowered by one for each released output buffer while it is above zero, so it cannot go
     * negative here.
     */
    public int EncoderCount  =0;

    /**
     * True only when the MP3 loaded and its decoder started; the muxer then waits for both tracks
     * before starting.
     */
    private boolean EnableAudio =false;

    public class lxEncoderThread extends Thread{
        /**
         * 1 while the loop runs, 0 asks it to exit, and -1 after it has exited. It is volatile so
         * that the loop sees the write made by destroy.
         */
        public volatile int IsRuning=0;
        private int lastIndex=100;
        /**
         * Suppresses repeated error callbacks: only the first failure in a row is reported, and
         * any clean iteration resets the flag.
         */
        public  boolean hasError = false;

        @Override
        public void run() {
            Log.i(TAG,"开起编码线程");
            IsRuning =1;
            // Fetched once and refreshed only on INFO_OUTPUT_BUFFERS_CHANGED, so the indices from
            // dequeue address this array.
            ByteBuffer[] outputBuffers = mVEncoder.getOutputBuffers();

            while (IsRuning >0){
                // The interrupt from destroy lands in this sleep and is swallowed; the loop then
                // exits through the IsRuning check.
                try {Thread.sleep(1);}catch (InterruptedException e){}

                try {
                    // Waits up to 5000 µs (5 ms); negative results are the INFO_ codes handled
                    // below.
                    int index = mVEncoder.dequeueOutputBuffer(mVBufferInfo, 5000);

                    // 显示异常状态
                    if (lastIndex !=index){lastIndex =index;}

                    if (index >=0){
                        ByteBuffer buffer = outputBuffers[index];
                        if (null==buffer)continue;

                        // Zeroing size keeps codec config out of the muxer and frame callback;
                        // SPS/PPS reach the callback from the format-change branch.
                        if ((mVBufferInfo.flags& MediaCodec.BUFFER_FLAG_CODEC_CONFIG) !=0){
                            //SpsPps  信息
                            mVBufferInfo.size = 0;
                        }

                        if (mVBufferInfo.size>0){
                            buffer.position(mVBufferInfo.offset);
                            buffer.limit(mVBufferInfo.offset + mVBufferInfo.size);

                            // 写入数据
                            onWriteSampleData(mVTrackIndex, buffer, mVBufferInfo);

                            // 回调数据
                            if (lxHwEncoder.this.Interface!=null && (mVBufferInfo.flags ==MediaCodec.BUFFER_FLAG_KEY_FRAME || mVBufferInfo.flags ==0 ))  {
                                // Rewinds to the sample start because the muxer write may have
                                // moved the position; the limit set above still ends the copy.
                                buffer.position(mVBufferInfo.offset);
                                byte[] data = new byte[buffer.remaining()];
                                buffer.get(data);
                                // When the muxer is in state 2, onWriteSampleData has already
                                // rebased presentationTimeUs by this point.
                                lxHwEncoder.this.Interface.lgHwEncoderH264(data, mVBufferInfo.presentationTimeUs, mVBufferInfo.flags);
                            }

                            // 显示调试
                            {
                                buffer.position(mVBufferInfo.offset);

                                int dumpLen = buffer.remaining();
                                byte[] dump =new byte[dumpLen];

                                buffer.get(dump);

                                for (int i=0;i<Math.min(dumpLen, 50);++i){
                                    String.format(Locale.ENGLISH,"%02x ", dump[i]);
                                }
                            }
                        }

                        // 释放数据
                        mVEncoder.releaseOutputBuffer(index, false);
                        if (EncoderCount > 0){--EncoderCount;}

                        // After signalEndOfInputStream, the encoder marks its last buffer with
                        // this flag, which ends the loop without waiting for destroy.
                        if ((mVBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0){
                            break;
                        }
                    }else if (index ==MediaCodec.INFO_TRY_AGAIN_LATER){
                        // 暂无输出，重试
                        continue;
                    }else if(index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
                        // Without refetching, later indices would address the old array.
                        outputBuffers = mVEncoder.getOutputBuffers();
                    }else if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                        // Adds the video track, and passes csd-0 (SPS) and csd-1 (PPS) with the
                        // frame size.
                        MediaFormat format = mVEncoder.getOutputFormat();
                        // Registers the video track; with audio disabled, this alone starts the
                        // muxer.
                        onAddTrack(format, true);

                        if (lxHwEncoder.this.Interface!=null){
                            ByteBuffer byteSps = format.getByteBuffer("csd-0");
                            ByteBuffer bytePps = format.getByteBuffer("csd-1");

                            byte[] sps = new byte[byteSps.remaining()];
                            byteSps.get(sps);
                            byte[] pps = new byte[bytePps.remaining()];
                            bytePps.get(pps);
                            // The width and height come from the output format, not from the
                            // constructor arguments.
                            lxHwEncoder.this.Interface.lgHwEncoderSpsPps(sps,pps, format.getInteger("width"), format.getInteger("height"));
                        }
                    }

                    hasError = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only the first exception in a run triggers mErrCbk, and the loop keeps
                    // running afterward.
                    if (!hasError && mErrCbk !=null ){mErrCbk.lxHwEncoderErrorCbk(lxHwEncoder.this);}
                    hasError=true;
                }
            }

            if (lxHwEncoder.this.Interface!=null ){lxHwEncoder.this.Interface.lgHwEncoderStop();}
            // Cleared after the stop notice so that no further frame callbacks reach it from this
            // encoder.
            lxHwEncoder.this.Interface=null;
            IsRuning =-1;

            Log.i(TAG,"退出编码线程");
        }
    }

    public lxHwEncoder(int width, int height, String Mp3, String outfile) throws IOException {
        // Rejects non-positive sizes before any codec is created, so nothing needs releasing.
        if (width<=0 ||  height<=0) throw new  ArithmeticException("lxHwEncoder Error!");

        mVBufferInfo = new MediaCodec.BufferInfo();

        Log.d(TAG, "lxHwEncoder 硬编码尺寸 W:" +width+ "   H:"+height);

        /***************************************************************************
         * 初始化视频编码器
         ***************************************************************************/
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // The Surface color format means input comes only through the surface, never through
        // queued byte buffers.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 2000*4000 gives 8,000,000 bits per second. At 30 fps with a 1-second I-frame interval, a
        // key frame is requested about every 30 frames.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mVEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        // 必须要在start 之前 configure
        mVEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // 根据显示的尺寸，创建 surface
        mInputSurface = mVEncoder.createInputSurface();
        // The input surface can only be created between configure and start, hence this order.
        mVEncoder.start();

        EnableAudio = false;
        mVTrackIndex = -1;
        mATrackIndex = -1;

        // 文件输出
        if (outfile !=null){
            File file = new File(outfile);
            try {
                mAVMuxer = new MediaMuxer(file.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                // No thread runs yet, so the started encoder and its surface are released here.
                mVEncoder.stop();
                mVEncoder.release();
                mInputSurface.release();
                throw e;
            }

            // Audio is set up only when there is an output file and a non-empty MP3 path whose
            // load returns 0; otherwise video is muxed alone.
            if (!TextUtils.isEmpty(Mp3)){
                if (0==mp3ToPcm.load(Mp3)){
                    // Passing this routes the decoder's output to onFormatChanged and
                    // onOutputBuffers.
                    mp3ToPcm.start(lxHwEncoder.this);
                    EnableAudio =true;
                }
            }
        }
        else
            mAVMuxer = null;

        // Set before the thread starts: its first format change may already set 2.
        RecordState= 1;

        lgEThread = new lxEncoderThread();
        lgEThread.start();
    }

    /**
     * 音视频 添加轨道上的回调
     */
    // Synchronized like onWriteSampleData: the encoder thread and the lxMp3ToPcm thread both add
    // tracks to the one muxer, which takes them one at a time.
    private synchronized void onAddTrack(MediaFormat mediaFmt, boolean IsVideo) {
        if (mAVMuxer ==null || mediaFmt ==null) return;

        Log.i(TAG, String.format(Locale.ENGLISH,"onFormatChanged[%s]: %s",IsVideo?"视频":"音频", mediaFmt));
        if(IsVideo){
            vStartPtsUs=0;
            mVTrackIndex  = mAVMuxer.addTrack(mediaFmt);
        }else{
            aStartPtsUs=0;
            mATrackIndex  = mAVMuxer.addTrack(mediaFmt);
        }

        // Starts the muxer once every expected track exists. Example: with audio enabled and video
        // added first, mATrackIndex is -1, so it waits; the audio track's arrival then starts it.
        if (EnableAudio? (mVTrackIndex != -1 && mATrackIndex != -1) : mVTrackIndex != -1){
            mAVMuxer.start();
            RecordState= 2;
        }

    }

    /**
     * 音视频数据到达回调
     */
    private void onWriteSampleData(int trackIndex,ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        synchronized (lxHwEncoder.this) {
            // Samples that arrive before the muxer starts, or for a track not yet added (index
            // -1), are dropped.
            if (mAVMuxer ==null || RecordState != 2 || trackIndex<0) return;
            byteBuf.position(bufferInfo.offset);
            byteBuf.limit(bufferInfo.offset + bufferInfo.size);

            if (trackIndex ==mVTrackIndex){
                if(vStartPtsUs ==0)vStartPtsUs = bufferInfo.presentationTimeUs;
                bufferInfo.presentationTimeUs -= vStartPtsUs;
            }else if (trackIndex ==mATrackIndex){
                if(aStartPtsUs ==0)aStartPtsUs = bufferInfo.presentationTimeUs;
                bufferInfo.presentationTimeUs -= aStartPtsUs;
            }

            mAVMuxer.writeSampleData(trackIndex , byteBuf, bufferInfo);
        }
    }

    public void EndOfInputStream()
    {
        try{
            if (mVEncoder!=null){
                // Valid for surface input only; the encoder answers with an end-of-stream buffer,
                // which ends the drain loop.
                mVEncoder.signalEndOfInputStream();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void destroy() {
        EndOfInputStream();

        // Stops the decoder feeding the muxer before the muxer is released below.
        mp3ToPcm.stop();

        // Joins only a running thread. It first gets a second to drain the encoder up to the end
        // of stream; then interrupt wakes it from its sleep.
        if (lgEThread !=null && lgEThread.IsRuning>0){
            Log.d(TAG, "destroy: lgEThread 开始退出");
            try{
                lgEThread.join(1000);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            lgEThread.IsRuning  = 0;
            lgEThread.interrupt();

            try{
                // An unbounded wait, so the codec and muxer are not released while the thread may
                // still use them.
                lgEThread.join();
            }catch (Exception e){
                e.printStackTrace();
            }

            Log.d(TAG, "destroy: lgEThread 等待退出结束");
        }
        // Encoder
        if (mVEncoder != null) {
            mVEncoder.stop();
            mVEncoder.release();
            mVEncoder = null;
        }

        if (mAVMuxer != null){
            // stop is called only when the muxer was started, with every track it waits for.
            if (RecordState == 2)mAVMuxer.stop();
            mAVMuxer.release();
            mAVMuxer = null;
        }

        RecordState =0;

        lgEThread =null;
        if (mInputSurface != null) mInputSurface.release();
        mInputSurface = null;
        Log.d(TAG, "释放编码器!");
    }

    public Surface getInputSurface() { return mInputSurface;}

    public int  getRecordState() {return RecordState;}

    /*****************************************************************************
     *
     * 回调接口
     *
     *****************************************************************************/

    // 音频格式变化 会回调次函数
    @Override
    public void onFormatChanged(MediaFormat fmt) {
        // Adds the audio track, which starts the muxer if the video track is already present.
        lxHwEncoder.this.onAddTrack( fmt, false);
    }

    // 准备好经过混合器写入文件
    @Override
    public void onOutputBuffers(ByteBuffer byteBuf,MediaCodec.BufferInfo buffInfo) {
        // Uses the current audio index; until the audio track is added it is -1, and
        // onWriteSampleData drops the sample.
        lxHwEncoder.this.onWriteSampleData( mATrackIndex, byteBuf, buffInfo);
    }

}
