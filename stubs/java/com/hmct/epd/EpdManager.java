// Stand-in for the e-paper device's vendor class (the "epd" system service on the device): this
// host has no e-paper panel, so a full-frame clear only counts itself.
package com.hmct.epd;

public class EpdManager {
    public int clears;

    public void forceClear() {
        clears++;
    }
}
