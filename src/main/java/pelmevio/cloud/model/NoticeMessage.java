/*
 * Plain bean for one pushed notice, with boxed ids and type that stay null until set and a
 * primitive isFront that starts false.
 */
package pelmevio.cloud.model;

/**
 * A notice the server pushes (packet type 29).
 */
public class NoticeMessage {
    /**
     * In PelmevioPluginTest a notice pushed with isFront true plays its sound but posts no
     * notification.
     */
    private boolean isFront;
    private String noticeTitle;
    private String noticeContent;
    private String accid;
    /**
     * Pushed notices of type 2 and 3 are posted under this id, while one of type 5 is posted under
     * its negation, as PelmevioPluginTest checks: notice 13 shows up as -13.
     */
    private Integer noticeId;
    private Integer noticeType;

    public boolean getIsFront() {
        return isFront;
    }

    public void setIsFront(boolean isFront) {
        this.isFront = isFront;
    }

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public void setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }

    public String getAccid() {
        return accid;
    }

    public void setAccid(String accid) {
        this.accid = accid;
    }

    public Integer getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(Integer noticeId) {
        this.noticeId = noticeId;
    }

    public Integer getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(Integer noticeType) {
        this.noticeType = noticeType;
    }
}
