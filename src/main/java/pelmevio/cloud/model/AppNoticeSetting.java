/*
 * Plain bean for one notice setting, filled by setters; the boxed type and isOpen stay null until
 * set, while duration and isShake start at 0 and false.
 */
package pelmevio.cloud.model;

/**
 * One notice setting: for a notice type, whether it is on, its sound, how many seconds the sound
 * lasts and whether the device vibrates.
 */
public class AppNoticeSetting {
    private Integer type;
    private Boolean isOpen;
    private String sound;
    /**
     * Seconds; PelmevioPluginTest shows a 3-second entry looping a 2-second sound twice before it
     * stops.
     */
    private int duration;
    private boolean isShake;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(Boolean isOpen) {
        this.isOpen = isOpen;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean getIsShake() {
        return isShake;
    }

    public void setIsShake(boolean isShake) {
        this.isShake = isShake;
    }
}
