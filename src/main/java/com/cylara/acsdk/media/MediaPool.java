/*
 * Process-wide recycling pools for frame samples, performance records and byte buffers, kept in
 * static thread-safe queues. Obtain methods reuse a pooled object after resetting it, or create
 * one when the pool is empty. The recycle methods and recycleFromQueue hand objects back to the
 * matching pool.
 */
package com.cylara.acsdk.media;

import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class MediaPool {
    private static final Queue<FrameSample> frameQueue = new LinkedBlockingQueue();
    private static final Queue<AcsStatistic.AcsPerf> perfQueue = new ConcurrentLinkedQueue();
    private static final Queue<ByteBuffer> bufferQueue = new ConcurrentLinkedQueue();

    /**
     * A reused frame has every field zeroed, its data and surfaceTexture dropped and its perf
     * reset before trackId is set, so nothing from its last use carries over.
     */
    public static FrameSample obtainFrameSample(int trackId) {
        FrameSample ret = frameQueue.poll();
        if (ret == null) {
            ret = new FrameSample();
        } else {
            ret.trackId = 0;
            ret.type = 0;
            ret.sampleRate = 0;
            ret.samples = 0;
            ret.channels = 0;
            ret.height = 0;
            ret.width = 0;
            ret.planeHeight = 0;
            ret.planeWidth = 0;
            ret.planeSize = 0;
            ret.data = null;
            ret.surfaceTexture = null;
            ret.perf.reset();
        }
        ret.trackId = trackId;
        return ret;
    }

    public static AcsStatistic.AcsPerf obtainPerf() {
        AcsStatistic.AcsPerf ret = perfQueue.poll();
        if (ret != null) {
            ret.reset();
        } else {
            ret = new AcsStatistic.AcsPerf();
        }
        return ret;
    }

    /**
     * Only the head of the pool is tried: if it is smaller than minSize it goes back to the tail
     * and a new buffer is allocated. New buffers are at least 2048 bytes, so minSize 1000 gets
     * 2048 and minSize 4096 gets 4096. clear resets position and limit but not the contents.
     */
    public static ByteBuffer obtainByteBuffer(int minSize) {
        ByteBuffer ret = bufferQueue.poll();
        if (ret != null && ret.capacity() < minSize) {
            bufferQueue.offer(ret);
            ret = null;
        }
        if (ret == null) {
            ret = ByteBuffer.allocate(Math.max(minSize, 2048));
        }
        ret.clear();
        return ret;
    }

    public static void recycleFrame(FrameSample frame) {
        frameQueue.offer(frame);
    }

    public static void recyclePerf(AcsStatistic.AcsPerf perf) {
        perfQueue.offer(perf);
    }

    public static void recycleBuffer(ByteBuffer buffer) {
        bufferQueue.offer(buffer);
    }

    /**
     * Drains queue completely, sending each element to the pool of its type; elements of any other
     * type are removed and dropped.
     */
    public static void recycleFromQueue(Queue queue) {
        for (Object obj = queue.poll(); obj != null; obj = queue.poll()) {
            if (obj instanceof FrameSample) {
                FrameSample frame = (FrameSample) obj;
                frameQueue.offer(frame);
            } else if (obj instanceof AcsStatistic.AcsPerf) {
                AcsStatistic.AcsPerf perf = (AcsStatistic.AcsPerf) obj;
                perfQueue.offer(perf);
            } else if (obj instanceof ByteBuffer) {
                ByteBuffer buffer = (ByteBuffer) obj;
                bufferQueue.offer(buffer);
            }
        }
    }

    /**
     * Empties the frame and buffer pools, detaching each frame's data; the perf pool is left as it
     * is.
     */
    public static void clearPools() {
        FrameSample frame;
        while ((frame = frameQueue.poll()) != null) {
            ByteBuffer data = frame.data;
            if (data != null) {
                data.clear();
                frame.data = null;
            }
        }
        ByteBuffer buffer;
        while ((buffer = bufferQueue.poll()) != null) {
            buffer.clear();
        }
    }

    public static void logPoolSizes() {
        Log.info("Mempool", "mFrameQueue.size() = " + frameQueue.size());
        Log.info("Mempool", "mPerfQueue.size() = " + perfQueue.size());
        Log.info("Mempool", "mBufferQueue.size() = " + bufferQueue.size());
    }
}
