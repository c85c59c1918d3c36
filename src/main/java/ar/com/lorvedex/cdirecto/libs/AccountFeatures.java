/*
 * Holds an account's plan limits, feature switches and current usage counts as plain mutable
 * values. Callers fill it through the setters and read it back through the getters. No method
 * compares one value with another, so nothing here enforces the limits. Integer fields start at
 * zero and planName at null until they are set.
 */
package ar.com.lorvedex.cdirecto.libs;

public class AccountFeatures {
    /**
     * Plan limits; a fresh object reports zero for each until a setter runs.
     */
    private int maxQuota;
    private int maxReports;
    /**
     * HD starts off and has to be switched on explicitly, unlike the feature flags below, which
     * start on.
     */
    private boolean hdAllowed = false;

    /**
     * Limits for groups, kept as three separate numbers with no check between them.
     */
    private int maxGroups;
    private int maxGroupSubs;
    private int maxGroupMembers;

    /**
     * Channel limits, shaped the same as the group limits.
     */
    private int maxChannels;
    private int maxChannelSubs;
    private int maxChannelMembers;

    /**
     * Feature flags start on, so an object that is never filled in reports every feature as
     * available.
     */
    private boolean moderated = true;
    private boolean permalink = true;
    private boolean mailer = true;
    private boolean webchannels = true;
    private boolean exportReports = true;
    private boolean alarms = true;
    private boolean customTemplates = true;
    /**
     * Starts true; its setter is named setIsGPSMandatory, not setGPSMandatory, so code that pairs
     * accessors by name must use that name.
     */
    private boolean GPSMandatory = true;

    /**
     * Null until setPlanName is called.
     */
    private String planName;

    /**
     * Set only by callers and not computed from usedQuota and maxQuota, so usedQuota 120 with
     * maxQuota 100 still reads false unless setOverQuota(true) was called.
     */
    private boolean overQuota = false;
    private int usedQuota;

    /**
     * Usage counters, stored as given; none of them is summed into usedQuota.
     */
    private int reports;
    private int audioFiles;
    private int audioQuota;
    private int pictures;
    private int pictureQuota;
    private int hdPictures;
    private int hdPictureQuota;

    public boolean isGPSMandatory() {
        return GPSMandatory;
    }

    public void setIsGPSMandatory(boolean isGPSMandatory) {
        this.GPSMandatory = isGPSMandatory;
    }

    /**
     * Returns true whatever maxReports and reports hold, so it grants permission even when the
     * limit is zero.
     */
    public boolean canAddReport() {
        return true;
    }

    public int getMaxQuota() {
        return maxQuota;
    }

    /**
     * Stored as given; negative values are accepted.
     */
    public void setMaxQuota(int maxQuota) {
        this.maxQuota = maxQuota;
    }

    public int getMaxReports() {
        return maxReports;
    }

    public void setMaxReports(int maxReports) {
        this.maxReports = maxReports;
    }

    /**
     * False unless setHdAllowed(true) has been called.
     */
    public boolean isHdAllowed() {
        return hdAllowed;
    }

    public void setHdAllowed(boolean hdAllowed) {
        this.hdAllowed = hdAllowed;
    }

    public int getMaxGroups() {
        return maxGroups;
    }

    public void setMaxGroups(int maxGroups) {
        this.maxGroups = maxGroups;
    }

    public int getMaxGroupSubs() {
        return maxGroupSubs;
    }

    public void setMaxGroupSubs(int maxGroupSubs) {
        this.maxGroupSubs = maxGroupSubs;
    }

    public int getMaxGroupMembers() {
        return maxGroupMembers;
    }

    public void setMaxGroupMembers(int maxGroupMembers) {
        this.maxGroupMembers = maxGroupMembers;
    }

    public int getMaxChannels() {
        return maxChannels;
    }

    public void setMaxChannels(int maxChannels) {
        this.maxChannels = maxChannels;
    }

    public int getMaxChannelSubs() {
        return maxChannelSubs;
    }

    public void setMaxChannelSubs(int maxChannelSubs) {
        this.maxChannelSubs = maxChannelSubs;
    }

    public int getMaxChannelMembers() {
        return maxChannelMembers;
    }

    public void setMaxChannelMembers(int maxChannelMembers) {
        this.maxChannelMembers = maxChannelMembers;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    /**
     * Returns whatever was last set; it is not derived from the audio, picture and HD picture
     * quota fields.
     */
    public int getUsedQuota() {
        return usedQuota;
    }

    public void setUsedQuota(int usedQuota) {
        this.usedQuota = usedQuota;
    }

    public int getReports() {
        return reports;
    }

    public void setReports(int reports) {
        this.reports = reports;
    }

    public int getAudioFiles() {
        return audioFiles;
    }

    public void setAudioFiles(int audioFiles) {
        this.audioFiles = audioFiles;
    }

    public int getAudioQuota() {
        return audioQuota;
    }

    public void setAudioQuota(int audioQuota) {
        this.audioQuota = audioQuota;
    }

    public int getPictures() {
        return pictures;
    }

    public void setPictures(int pictures) {
        this.pictures = pictures;
    }

    public int getPictureQuota() {
        return pictureQuota;
    }

    public void setPictureQuota(int pictureQuota) {
        this.pictureQuota = pictureQuota;
    }

    public int getHdPictures() {
        return hdPictures;
    }

    public void setHdPictures(int hdPictures) {
        this.hdPictures = hdPictures;
    }

    public int getHdPictureQuota() {
        return hdPictureQuota;
    }

    public void setHdPictureQuota(int hdPictureQuota) {
        this.hdPictureQuota = hdPictureQuota;
    }

    public boolean isModerated() {
        return moderated;
    }

    public void setModerated(boolean moderated) {
        this.moderated = moderated;
    }

    public boolean isPermalink() {
        return permalink;
    }

    public void setPermalink(boolean permalink) {
        this.permalink = permalink;
    }

    public boolean isMailer() {
        return mailer;
    }

    public void setMailer(boolean mailer) {
        this.mailer = mailer;
    }

    public boolean isWebchannels() {
        return webchannels;
    }

    public void setWebchannels(boolean webchannels) {
        this.webchannels = webchannels;
    }

    public boolean isExportReports() {
        return exportReports;
    }

    public void setExportReports(boolean exportReports) {
        this.exportReports = exportReports;
    }

    public boolean isAlarms() {
        return alarms;
    }

    public void setAlarms(boolean alarms) {
        this.alarms = alarms;
    }

    public boolean isCustomTemplates() {
        return customTemplates;
    }

    public void setCustomTemplates(boolean customTemplates) {
        this.customTemplates = customTemplates;
    }

    /**
     * Reflects only the last setOverQuota call and is false by default.
     */
    public boolean isOverQuota() {
        return overQuota;
    }

    public void setOverQuota(boolean overQuota) {
        this.overQuota = overQuota;
    }
}
