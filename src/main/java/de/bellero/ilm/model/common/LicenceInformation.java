package de.bellero.ilm.model.common;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains licence information.
 */
@XmlType(name="LicenceInformation")
public class LicenceInformation implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * The unique identifier of the licence.
	 */
	@NotNull @XmlElement(required=true)
	public Integer licenceId;
	/**
	 * The ID of the customer.
	 */
	@NotBlank @XmlElement(required=true)
	public String customerId;
	/**
	 * The ID of the distributor, may be null.
	 */
	public String distributorId;
	/**
	 * The licence type.
	 */
	@NotBlank @XmlElement(required=true)
	public String licenceType;
	/**
	 * The owner of the licence.
	 */
	@NotBlank @XmlElement(required=true)
	public String licensee;
	/**
	 * The e-mail addresses to send warnings to.
	 */
	public List<@NotNull @Email String> mailAddresses;
	/**
	 * The name of the release.
	 */
	@NotBlank @XmlElement(required=true)
	public String releaseName;
	/**
	 * The edition.
	 */
	@NotBlank @XmlElement(required=true)
	public String edition;
	/**
	 * The action interval, determines when the next check is scheduled.
	 */
	@NotNull @XmlElement(required=true)
	public Integer actInterval;

	/**
	 * The expiration date, null means no exp. date.
	 */
	public LocalDate timeLimit;
	/**
	 * The transaction limit, null means no limit.
	 */
	@XmlElement(required=true)
	public Integer transactionLimit;
	/**
	 * The known user limit, null means no limit.
	 */
	@XmlElement(required=true)
	public Integer knownUserLimit;
	/**
	 * The using user limit, null means no limit.
	 */
	@XmlElement(required=true)
	public Integer usingUserLimit;
	/**
	 * The IP address limit, null means no limit. Format is XXX.XXX.XXX.XXX/XX.
	 */
	@Pattern(regexp="\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(/\\d{1,2})?")
	public String ipAddressLimit;
	/**
	 * The process type limit, null means no limit.
	 */
	public List<@NotNull String> processTypeLimit;
	/**
	 * Some additions, empty map means no additions.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> additions;
	/**
	 * Names of additional features.
	 */
	public List<@NotNull String> addFeatures;
}
