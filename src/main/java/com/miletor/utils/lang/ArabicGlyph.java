package com.miletor.utils.lang;

/**
 * The presentation forms of one letter (or ligature). A missing form (null) means the letter
 * cannot join on that side: no initial/medial form, no join to the next letter; no final/medial
 * form, no join to the previous one.
 */
public class ArabicGlyph {
	private String characters;
	private String isolatedForm;
	private String initialForm;
	private String finalForm;
	private String medialForm;

	public ArabicGlyph(String characters, String isolatedForm, String initialForm, String finalForm,
			String medialForm) {
		this.characters = characters;
		this.isolatedForm = isolatedForm;
		this.initialForm = initialForm;
		this.finalForm = finalForm;
		this.medialForm = medialForm;
	}

	public String getCharacters() {
		return characters;
	}

	public String getIsolatedForm() {
		return isolatedForm;
	}

	public String getInitialForm() {
		return initialForm;
	}

	public String getFinalForm() {
		return finalForm;
	}

	public String getMedialForm() {
		return medialForm;
	}

	public boolean canConnectToNext() {
		return initialForm != null || medialForm != null;
	}

	public boolean canConnectToPrevious() {
		return finalForm != null || medialForm != null;
	}

	public boolean canConnectToBoth() {
		return medialForm != null;
	}
}
