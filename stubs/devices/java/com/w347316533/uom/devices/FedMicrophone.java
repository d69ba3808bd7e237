/*
 * Stand-in for the device microphone: feeds Robolectric's ShadowAudioRecord from a 16-bit mono pcm
 * or wav file at the recorder's real-time pace, then with silence, as a microphone goes on
 * capturing after the speaker stops.
 */
package com.w347316533.uom.devices;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class FedMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] audio;
    private int position;
    private int sampleRate = 16000;

    private FedMicrophone(byte[] audio) {
        this.audio = audio;
    }

    /** Every AudioRecord made from now on reads this file; a .wav loses its 44-byte header. */
    public static FedMicrophone feed(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        if (file.toString().toLowerCase().endsWith(".wav")) {
            bytes = Arrays.copyOfRange(bytes, Math.min(44, bytes.length), bytes.length);
        }
        FedMicrophone microphone = new FedMicrophone(bytes);
        ShadowAudioRecord.setSourceProvider(record -> microphone.withRate(record));
        return microphone;
    }

    private synchronized FedMicrophone withRate(AudioRecord record) {
        sampleRate = record.getSampleRate();
        return this;
    }

    /** True once the whole file has been read. */
    public synchronized boolean allRead() {
        return position >= audio.length;
    }

    @Override
    public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
        int count = size & ~1;
        synchronized (this) {
            int fromFile = Math.max(0, Math.min(count, audio.length - position));
            System.arraycopy(audio, position, buffer, offset, fromFile);
            Arrays.fill(buffer, offset + fromFile, offset + count, (byte) 0);
            position += fromFile;
        }
        try {
            Thread.sleep(count * 1000L / (sampleRate * 2L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        return count;
    }
}
