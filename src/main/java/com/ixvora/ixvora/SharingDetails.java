/*
 * Plain public holder for the share texts, subject, referral link and codes, with no behavior.
 */
package com.ixvora.ixvora;

public class SharingDetails {

	public String shareText;
	public String popup_shareText;
	public String popup_description;
	public String shareSubject;
	public String referral_link;
	public String referral_code;
	public String unique_code;

}
