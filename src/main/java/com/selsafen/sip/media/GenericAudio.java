/*
 * Streams one call's audio as RTP over a single UDP socket. The constructor binds a random local
 * port; start launches a sender thread that reads 160-sample microphone frames, encodes them to
 * u-law and sends one packet every 20 ms, and a receiver thread that decodes incoming packets into
 * an AudioTrack. Both threads loop while the volatile running flag holds. stop clears it and
 * closes the shared socket, so a blocking send or receive throws and each thread releases its
 * audio object in finally.
 */
package com.selsafen.sip.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.Helper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * The RTP media of a call: G.711 u-law (payload 0), 8 kHz mono, 20 ms frames. The microphone
 * goes out through AudioRecord and the far end is played through AudioTrack.
 */
public class GenericAudio {

    private static final int RATE = 8000;
    /**
     * 160 samples at 8000 Hz is one 20 ms frame, and each sample becomes one u-law byte, so this
     * is also the payload length.
     */
    private static final int FRAME = 160;

    /**
     * Shared by every instance and read for each sample by the sender, so toggling it silences the
     * following frames of whichever call is running.
     */
    public static boolean isMute = false;

    private final SipEngine engine;
    private final DatagramSocket socket;
    private volatile boolean running = false;

    public GenericAudio(SipEngine engine) throws SocketException {
        this.engine = engine;
        DatagramSocket bound = null;
        // Each failed bind is retried with a new random port, so the constructor returns only once
        // a socket is bound.
        while (bound == null) {
            try {
                bound = new DatagramSocket(Helper.getRandomPortNumber());
            } catch (SocketException portTaken) {
            }
        }
        socket = bound;
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void start(final String host, final int port) {
        running = true;
        new Thread(new Runnable() {
            public void run() {
                send(new InetSocketAddress(host, port));
            }
        }, "rtp-send").start();
        new Thread(new Runnable() {
            public void run() {
                receive();
            }
        }, "rtp-receive").start();
    }

    public void stop() {
        running = false;
        socket.close();
    }

    private void send(InetSocketAddress remote) {
        // The buffer size is in bytes: 3200 bytes of 16-bit mono is 200 ms, used unless the device
        // minimum is larger.
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 20);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        recorder.startRecording();
        short[] samples = new short[FRAME];
        byte[] packet = new byte[12 + FRAME];
        // 0x80 sets RTP version 2 with no padding, extension or CSRCs; byte 1 stays 0, which is
        // marker off and payload type 0.
        packet[0] = (byte) 0x80;
        // The low 32 bits of nanoTime become the SSRC for this stream.
        int ssrc = (int) System.nanoTime();
        long next = System.currentTimeMillis();
        try {
            for (int seq = 0; running; seq++) {
                int read = recorder.read(samples, 0, FRAME);
                // The timestamp counts samples, so frame 3 is stamped 480; timestamp and sequence
                // are written big-endian, and the byte casts make the sequence wrap at 65536.
                long timestamp = (long) seq * FRAME;
                for (int i = 0; i < 4; i++) {
                    packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
                    packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
                }
                packet[2] = (byte) (seq >> 8);
                packet[3] = (byte) seq;
                for (int i = 0; i < FRAME; i++) {
                    // A short or failed read makes read smaller than FRAME or negative, and the
                    // remaining samples are sent as silence.
                    double sample = isMute || i >= read ? 0 : samples[i];
                    if (SettingsActivity.enable_mic_vol_boost) {
                        sample *= SettingsActivity.volume_boost;
                    }
                    packet[12 + i] = linearToUlaw(clip(sample));
                }
                socket.send(new DatagramPacket(packet, packet.length, remote));
                // Deadlines advance 20 ms from the start time rather than from when the send
                // finished, so the rate does not drift; a late frame gets a shorter sleep, or
                // none.
                next += 20;
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
        } catch (Exception stopped) {
        } finally {
            recorder.stop();
            recorder.release();
        }
    }

    private void receive() {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, FRAME * 20, AudioTrack.MODE_STREAM);
        track.play();
        byte[] buffer = new byte[1500];
        // Two PCM bytes for each u-law byte, so any payload that fits the 1500-byte buffer fits
        // here.
        byte[] pcm = new byte[buffer.length * 2];
        boolean first = true;
        try {
            while (running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Status 2013 is broadcast once, on the first packet from the far end.
                if (first) {
                    first = false;
                    engine.broadcast(2013);
                }
                // Skips the 12-byte fixed RTP header; a shorter datagram gives a negative count,
                // so nothing is decoded and zero bytes are written.
                int count = packet.getLength() - 12;
                for (int i = 0; i < count; i++) {
                    double sample = ulawToLinear(buffer[12 + i]);
                    if (SettingsActivity.enable_spk_vol_boost) {
                        sample *= SettingsActivity.spk_volume_boost;
                    }
                    short value = clip(sample);
                    // Written little-endian, low byte first, as 16-bit PCM for AudioTrack.
                    pcm[2 * i] = (byte) value;
                    pcm[2 * i + 1] = (byte) (value >> 8);
                }
                track.write(pcm, 0, 2 * Math.max(count, 0));
            }
        } catch (Exception stopped) {
        } finally {
            track.stop();
            track.release();
        }
    }

    /**
     * Rounds, then saturates: a boosted 30000 × 1.1 = 33000 becomes 32767 instead of wrapping
     * negative.
     */
    private static short clip(double sample) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample)));
    }

    static byte linearToUlaw(short pcm) {
        int sample = pcm;
        int sign = sample < 0 ? 0x80 : 0;
        if (sample < 0) {
            sample = -sample;
        }
        // The magnitude is capped at 32635, so adding the 0x84 bias keeps it within 15 bits.
        sample = Math.min(sample, 32635) + 0x84;
        int exponent = 7;
        // Finds the highest set bit among bits 14 to 7, and the exponent is its position minus 7.
        // For 1000, 1000 + 132 = 1132 has bit 10 highest, so the exponent is 3, the mantissa is
        // (1132 >> 6) & 0xF = 1 and the result is ~0x31 = 0xCE. Silence gives 132, exponent 0,
        // mantissa 0, so 0xFF.
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    static short ulawToLinear(byte ulaw) {
        int value = ~ulaw & 0xFF;
        int exponent = (value >> 4) & 0x07;
        // Reverses the encoding around the bias: 0xCE gives value 0x31, exponent 3, and ((1 << 3)
        // + 132) << 3 − 132 = 988, the reconstruction of 1000.
        int sample = ((((value & 0x0F) << 3) + 0x84) << exponent) - 0x84;
        return (short) ((value & 0x80) != 0 ? -sample : sample);
    }
}
