/*
 * Holds one group member read from a JSON object: the uid, name and email, plus two flags for the
 * right to publish and for membership still pending.
 */
package ar.com.lorvedex.cdirecto.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMember {
	
	private long idMember;
	private String name;
	private String email;
	private boolean canPublish;
	private boolean pending;
	
	/**
	 * Flags are true only for the exact string "t". A missing key throws JSONException, which is
	 * caught. Parsing stops there, so later fields keep their defaults: 0, null or false.
	 */
	public GroupMember(JSONObject jsonObject){
		super();
		try {
			this.setIdMember(jsonObject.getLong("uid"));
			this.setName(jsonObject.getString("name"));
			this.setEmail(jsonObject.getString("email"));
			this.setCanPublish(jsonObject.getString("canpublish").equals("t"));
			this.setPending(jsonObject.getString("pending").equals("t"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long getIdMember() {
		return idMember;
	}

	public void setIdMember(long idMember) {
		this.idMember = idMember;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean canPublish() {
		return canPublish;
	}

	public void setCanPublish(boolean canPublish) {
		this.canPublish = canPublish;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

}
