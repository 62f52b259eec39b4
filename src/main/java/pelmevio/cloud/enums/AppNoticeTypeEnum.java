/*
 * Notice types, each with a numeric code from 1 to 4, a display label, a sound name and the URL of
 * a sound file. IFrontService compares the codes to choose the message type, and getUrlBySound
 * maps a sound name to its file.
 */
package pelmevio.cloud.enums;

public enum AppNoticeTypeEnum {
    VISITOR_CONTACT(1, "访客发起沟通", "默认", "https://media.service.example/player/0.mp3"),
    NEW_MESSAGE(2, "新消息", "风铃声", "https://media.service.example/player/1.mp3"),
    NEW_VISITOR(3, "访客上线", "门铃声", "https://media.service.example/player/2.mp3"),
    AUTO_CLUE_LEAD_TRANSFER(4, "新线索收录", "默认", "https://media.service.example/player/0.mp3");

    /**
     * The fields are not final and have setters, so a change alters the shared constant for the
     * whole process.
     */
    Integer code;
    String value;
    String sound;
    String url;

    AppNoticeTypeEnum(Integer code, String value, String sound, String url) {
        this.code = code;
        this.value = value;
        this.sound = sound;
        this.url = url;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the URL of the first constant, in declaration order, whose sound name equals the
     * argument. A name shared by VISITOR_CONTACT and AUTO_CLUE_LEAD_TRANSFER therefore resolves
     * through VISITOR_CONTACT. An unknown or null name returns null.
     */
    public static String getUrlBySound(String sound) {
        for (AppNoticeTypeEnum value : AppNoticeTypeEnum.values()) {
            if (value.getSound().equals(sound)) {
                return value.getUrl();
            }
        }
        return null;
    }

    public static AppNoticeTypeEnum getDefault() {
        return AppNoticeTypeEnum.VISITOR_CONTACT;
    }
}
