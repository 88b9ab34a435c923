package de.bellero.ilm.model.orgmodel;

import de.bellero.adept2.model.orgmodel.PasswordStrength;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The estimation of how secure or strong a user password is, consisting of the {@link PasswordStrength.PasswordQuality} and
 * optionally details of the {@link PasswordStrength}.
 */
@XmlType(name = "PasswordEstimation")
public class PasswordEstimation
{
	/**
	 * Only quality is always set by Transformation.toIlm. score, guesses, problem and suggestions
	 * stay null when no PasswordStrength is given.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The overall strength of the password.
	 */
	@NotNull
	@XmlElement(required = true)
	public PasswordStrength.PasswordQuality quality;
	
	/** The score of the password strength. */
	public Integer score;
	
	/** The estimated guesses needed to crack this password. */
	public Double guesses;
	
	/** The problem of the password, if any. */
	public String problem;
	
	/** The suggestions to form a better password. */
	public List<@NotBlank String> suggestions;
}
