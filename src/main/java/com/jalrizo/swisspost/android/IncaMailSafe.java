/*
 * Holds a set of mutable string fields plus one boolean flag, with a plain getter and setter for
 * each. Every string starts as an empty string, so a reader that never called a setter gets ""
 * rather than null. The flag starts false, the primitive default. Because the fields are public,
 * code can read or replace them directly and bypass the accessors entirely.
 */
package com.jalrizo.swisspost.android;

public class IncaMailSafe {
	
	public String post = "";
	public String message = "";
	public String recipient = "";
	public String uuid = "";
	public String deliverytypeenum = "";
	public String deliveryoptionsenum = "";
	public String email = "";
	public String secmail = "";
	public String module = "";
	public String op = "";
	public String type = "";
	public String senderoption = "";
	public String from = "";
	public String uilang = "";
	public String postRequest = "";
	/**
	 * Changes only through setSet or direct assignment to the public field; nothing else in this
	 * class reads or writes it.
	 */
	public boolean set;
	
	public boolean isSet() {
		return set;
	}
	public void setSet(boolean set) {
		this.set = set;
	}
	public String getMessage() {
		return message;
	}
	/**
	 * Like every setter here, stores the given reference with no check, so passing null replaces
	 * the empty-string default with null and the getter then returns null.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	public String getRecipient() {
		return recipient;
	}
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getDeliverytypeenum() {
		return deliverytypeenum;
	}
	public void setDeliverytypeenum(String deliverytypeenum) {
		this.deliverytypeenum = deliverytypeenum;
	}
	public String getDeliveryoptionsenum() {
		return deliveryoptionsenum;
	}
	public void setDeliveryoptionsenum(String deliveryoptionsenum) {
		this.deliveryoptionsenum = deliveryoptionsenum;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getSecmail() {
		return secmail;
	}
	public void setSecmail(String secmail) {
		this.secmail = secmail;
	}
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public String getOp() {
		return op;
	}
	public void setOp(String op) {
		this.op = op;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSenderoption() {
		return senderoption;
	}
	public void setSenderoption(String senderoption) {
		this.senderoption = senderoption;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getUilang() {
		return uilang;
	}
	public void setUilang(String uilang) {
		this.uilang = uilang;
	}
	public String getPost() {
		return post;
	}
	public void setPost(String post) {
		this.post = post;
	}

	public String getPostRequest() {
		return postRequest;
	}

	public void setPostRequest(String postRequest) {
		this.postRequest = postRequest;
	}
}
