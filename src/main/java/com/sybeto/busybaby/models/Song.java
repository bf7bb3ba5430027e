/*
 * Describes a playable song as a name, an image string, enabled and user flags, and two parallel
 * queues of note frequencies and delays. The string setters split colon-separated note names and
 * look each one up in DataManager.noteMap to fill the frequency queue. Both queues are FIFO, so
 * notes come out in the order they were written.
 */
package com.sybeto.busybaby.models;

import com.sybeto.busybaby.data.DataManager;

import java.util.LinkedList;
import java.util.Queue;

public class Song {
    String name;
    Queue<Double> frequencies = new LinkedList<>();
    Queue<Integer> delays = new LinkedList<>();
    String image;
    Boolean user;
    Boolean enabled;

    public Song() {
        // A new song starts disabled and not marked as a user song.
        enabled = false;
        user = false;
    }

    /**
     * Getters and Setters
     */

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Queue<Double> getFrequencies() {
        return frequencies;
    }

    public void setFrequencies(Queue<Double> frequencies) {
        this.frequencies = frequencies;
    }

    /**
     * Empty names from doubled colons are skipped, and each kept note gets the same delay. For
     * example, "C4::E4" yields two entries. If delay is zero or less, the frequencies are replaced
     * but the old delay queue is kept.
     */
    public void setFrequencies(String frequencies, int delay) {
        String[] freqArr = frequencies.split(":");
        Queue<Double> songFreqQ = new LinkedList<>();
        Queue<Integer> songDelayQ = new LinkedList<>();

        for (String freq: freqArr) {
            if (freq != null && !freq.equals("")) {
                songFreqQ.add(DataManager.noteMap.get(freq));
                songDelayQ.add(delay);
            }
        }
        this.frequencies = songFreqQ;
        if (delay > 0) {
            this.delays = songDelayQ;
        }

    }

    /**
     * Unlike the other setter, this one keeps empty names. The two queues take whatever counts the
     * strings contain. A non-numeric delay throws before either field is changed.
     */
    public void setFrequenciesAndDelays(String frequencies, String delays) {
        String[] freqArr = frequencies.split(":");
        String[] delayArr = delays.split(":");

        Queue<Double> songFreqQ = new LinkedList<>();
        Queue<Integer> songDelayQ = new LinkedList<>();

        for (String freq: freqArr) {
            songFreqQ.add(DataManager.noteMap.get(freq));
        }

        for (String del: delayArr) {
            songDelayQ.add(Integer.parseInt(del));
        }

        this.frequencies = songFreqQ;
        this.delays = songDelayQ;
    }

    public Queue<Integer> getDelays() {
        return delays;
    }

    public void setDelays(Queue<Integer> delays) {
        this.delays = delays;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getUser() {
        return user;
    }

    public void setUser(Boolean user) {
        this.user = user;
    }
}
