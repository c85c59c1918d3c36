/*
 * Holds one account's plan: its name, on/off feature flags, upper limits and current usage counts,
 * all filled in through setters. The four can* methods compare a current count with its limit, so
 * both the limits and the counts must be set before those checks give a useful answer. Every int
 * starts at 0, so on a fresh object each check compares 0 with 0 and answers false. The overQuota
 * flag is stored on its own and none of the checks read it.
 */
package ar.com.lorvedex.cdirecto.classes;

/* This class defines the object with all the account features and references to the
 * current limits and quotas.
 */

public class AccountFeatures {
	private String planName;
	/**
	 * HD is the only feature flag that starts off; the other feature flags below start on.
	 */
	private boolean hdAllowed = false;
	private boolean moderated = true;
	private boolean permalink = true;
	private boolean mailer = true;
	private boolean webchannels = true;
	private boolean exportReports = true;
	private boolean alarms = true;
	private boolean customTemplates = true;
	/**
	 * Upper limits, 0 until set. Only maxReports, maxQuota, maxGroups, maxGroupSubs and
	 * maxGroupMembers are read by the checks below; the channel limits are only stored and
	 * returned.
	 */
	private int maxQuota;
	private int maxGroups;
	private int maxGroupSubs;
	private int maxGroupMembers;
	private int maxChannels;
	private int maxChannelSubs;
	private int maxChannelMembers;
	private int maxReports;
	/**
	 * Starts true and is written through setIsGPSMandatory, which sets this same field that
	 * isGPSMandatory reads.
	 */
	private boolean GPSMandatory = true;
	/**
	 * Set from outside through setOverQuota; it is not worked out from currentQuota and maxQuota,
	 * and canAddReport compares those two directly instead.
	 */
	private boolean overQuota = false;

	/**
	 * Current usage counts, paired with the maximums above by the can* checks; the audio, picture
	 * and HD picture counts and quotas have no matching check here.
	 */
	private int currentGroups;
	private int currentGroupSubs;
	private int currentGroupMembers;
	private int currentQuota;
	private int currentReports;
	private int audioFiles;
	private int currentAudioQuota;
	private int pictures;
	private int currentPictureQuota;
	private int hdPictures;
	private int currentHDPictureQuota;
	
	public boolean isGPSMandatory() {
		return GPSMandatory;
	}
	public void setIsGPSMandatory(boolean isGPSMandatory) {
		GPSMandatory = isGPSMandatory;
	}
	public int getMaxQuota() {
		return maxQuota;
	}
	public void setMaxQuota(int maxQuota) {
		this.maxQuota = maxQuota;
	}
	public int getMaxReports() {
		return maxReports;
	}
	public void setMaxReports(int maxReports) {
		this.maxReports = maxReports;
	}  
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
	public int getCurrentQuota() {
		return currentQuota;
	}
	public void setCurrentQuota(int currentQuota) {
		this.currentQuota = currentQuota;
	}
	public int getCurrentReports() {
		return currentReports;
	}
	public void setCurrentReports(int currentReports) {
		this.currentReports = currentReports;
	}
	public int getAudioFiles() {
		return audioFiles;
	}
	public void setAudioFiles(int audioFiles) {
		this.audioFiles = audioFiles;
	}
	public int getCurrentAudioQuota() {
		return currentAudioQuota;
	}
	public void setCurrentAudioQuota(int currentAudioQuota) {
		this.currentAudioQuota = currentAudioQuota;
	}
	public int getPictures() {
		return pictures;
	}
	public void setPictures(int pictures) {
		this.pictures = pictures;
	}
	public int getCurrentPictureQuota() {
		return currentPictureQuota;
	}
	public void setCurrentPictureQuota(int currentPictureQuota) {
		this.currentPictureQuota = currentPictureQuota;
	}
	public int getHdPictures() {
		return hdPictures;
	}
	public void setHdPictures(int hdPictures) {
		this.hdPictures = hdPictures;
	}
	public int getCurrentHDPictureQuota() {
		return currentHDPictureQuota;
	}
	public void setCurrentHDPictureQuota(int currentHDPictureQuota) {
		this.currentHDPictureQuota = currentHDPictureQuota;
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
	public boolean isOverQuota() {
		return overQuota;
	}
	public void setOverQuota(boolean overQuota) {
		this.overQuota = overQuota;
	}
	
	/**
	 * Both the report count and the quota must be strictly under their limits: with maxReports
	 * 100, currentReports 99, maxQuota 50 and currentQuota 50 the answer is false, even though one
	 * more report would still fit the count.
	 */
	public boolean canAddReport() {
		return (currentReports<maxReports) && (currentQuota<maxQuota);
		}
	
	/**
	 * Strict less-than: with maxGroups 5 a new group is allowed while currentGroups is 0 to 4 and
	 * refused once it reaches 5.
	 */
	public boolean canAddGroup() {
		return (currentGroups<maxGroups);
		}	
	
	/**
	 * Same strict comparison, applied to group subscriptions against maxGroupSubs.
	 */
	public boolean canSubscribeGroup() {
		return (currentGroupSubs<maxGroupSubs);
		}	
	
	/**
	 * Checks the group member count against maxGroupMembers; maxChannelMembers plays no part here.
	 */
	public boolean canAddMember() {
		return (this.currentGroupMembers<maxGroupMembers);
		}	
	public int getCurrentGroups() {
		return currentGroups;
	}
	public void setCurrentGroups(int currentGroups) {
		this.currentGroups = currentGroups;
	}
	public int getCurrentGroupSubs() {
		return currentGroupSubs;
	}
	public void setCurrentGroupSubs(int currentGroupSubs) {
		this.currentGroupSubs = currentGroupSubs;
	}
	public int getCurrentGroupMembers() {
		return currentGroupMembers;
	}
	public void setCurrentGroupMembers(int currentGroupMembers) {
		this.currentGroupMembers = currentGroupMembers;
	}
}
