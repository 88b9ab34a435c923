// Stand-in for the MRZ parser library (com.innovatrics.mrz), which Maven Central does not serve: reads ICAO 9303 machine readable zones.
package com.innovatrics.mrz;

import com.innovatrics.mrz.types.MrzDate;
import com.innovatrics.mrz.types.MrzSex;

/**
 * The fields of a machine readable zone (TD1, TD2 or TD3) and whether their check digits hold.
 */
public class MrzRecord
{
	private final int lineLength;
	private final char code1;
	private final char code2;
	private final String issuingCountry;
	private final String documentNumber;
	private final String surname;
	private final String givenNames;
	private final String nationality;
	private final MrzDate dateOfBirth;
	private final MrzSex sex;
	private final MrzDate expirationDate;
	private final String optional;
	private final String optional2;
	private final boolean validDocumentNumber;
	private final boolean validDateOfBirth;
	private final boolean validExpirationDate;
	private final boolean validComposite;

	MrzRecord(String[] lines) throws MrzParseException
	{
		lineLength = lines[0].length();
		code1 = lines[0].charAt(0);
		code2 = lines[0].charAt(1);
		issuingCountry = strip(lines[0].substring(2, 5));
		String doc, dob, exp, names, composite;
		char docCheck, dobCheck, expCheck, compositeCheck, sexChar;
		if (lineLength == 30) {
			doc = lines[0].substring(5, 14);
			docCheck = lines[0].charAt(14);
			optional = strip(lines[0].substring(15, 30));
			dob = lines[1].substring(0, 6);
			dobCheck = lines[1].charAt(6);
			sexChar = lines[1].charAt(7);
			exp = lines[1].substring(8, 14);
			expCheck = lines[1].charAt(14);
			nationality = strip(lines[1].substring(15, 18));
			optional2 = strip(lines[1].substring(18, 29));
			compositeCheck = lines[1].charAt(29);
			composite = lines[0].substring(5, 30) + lines[1].substring(0, 7) + lines[1].substring(8, 15) + lines[1].substring(18, 29);
			names = lines[2];
		}
		else {
			names = lines[0].substring(5);
			doc = lines[1].substring(0, 9);
			docCheck = lines[1].charAt(9);
			nationality = strip(lines[1].substring(10, 13));
			dob = lines[1].substring(13, 19);
			dobCheck = lines[1].charAt(19);
			sexChar = lines[1].charAt(20);
			exp = lines[1].substring(21, 27);
			expCheck = lines[1].charAt(27);
			int end = lineLength == 36 ? 35 : 42;
			optional = strip(lines[1].substring(28, end));
			optional2 = null;
			compositeCheck = lines[1].charAt(lineLength - 1);
			composite = lines[1].substring(0, 10) + lines[1].substring(13, 20) + lines[1].substring(21, lineLength - 1);
		}
		documentNumber = strip(doc);
		dateOfBirth = date(dob, "date of birth");
		expirationDate = date(exp, "expiration date");
		sex = MrzSex.fromMrz(sexChar);
		int sep = names.indexOf("<<");
		surname = (sep < 0 ? names : names.substring(0, sep)).replace('<', ' ').trim();
		givenNames = sep < 0 ? "" : names.substring(sep + 2).replace('<', ' ').trim().replaceAll(" +", " ");
		validDocumentNumber = MrzParser.computeCheckDigitChar(doc) == docCheck;
		validDateOfBirth = MrzParser.computeCheckDigitChar(dob) == dobCheck && dateOfBirth.isDateValid();
		validExpirationDate = MrzParser.computeCheckDigitChar(exp) == expCheck && expirationDate.isDateValid();
		validComposite = MrzParser.computeCheckDigitChar(composite) == compositeCheck;
	}

	private static String strip(String s)
	{
		return s.replace("<", "");
	}

	private static MrzDate date(String s, String what) throws MrzParseException
	{
		if (!s.matches("[0-9]{6}"))
			throw new MrzParseException(String.format("The %s '%s' is not of the form YYMMDD.", what, s));
		return new MrzDate(Integer.parseInt(s.substring(0, 2)), Integer.parseInt(s.substring(2, 4)), Integer.parseInt(s.substring(4, 6)));
	}

	private static String pad(String s, int length)
	{
		StringBuilder sb = new StringBuilder(s.replace(' ', '<'));
		while (sb.length() < length)
			sb.append('<');
		return sb.substring(0, length);
	}

	private static String checkDigit(String s)
	{
		return String.valueOf(MrzParser.computeCheckDigitChar(s));
	}

	/**
	 * @return The MRZ built from the fields, with check digits computed, lines separated by line feeds.
	 */
	public String toMrz()
	{
		String names = pad(surname + "<<" + givenNames, lineLength == 30 ? 30 : lineLength - 5);
		String head = "" + code1 + code2 + pad(issuingCountry, 3);
		String doc = pad(documentNumber, 9);
		String dob = dateOfBirth.toMrz();
		String exp = expirationDate.toMrz();
		if (lineLength == 30) {
			String l1 = head + doc + checkDigit(doc) + pad(optional, 15);
			String l2 = dob + checkDigit(dob) + sex.getMrz() + exp + checkDigit(exp) + pad(nationality, 3) + pad(optional2, 11);
			String composite = l1.substring(5, 30) + l2.substring(0, 7) + l2.substring(8, 15) + l2.substring(18, 29);
			return l1 + "\n" + l2 + checkDigit(composite) + "\n" + names;
		}
		String opt = lineLength == 36 ? pad(optional, 7) : pad(optional, 14) + (optional.isEmpty() ? "<" : checkDigit(pad(optional, 14)));
		String l2 = doc + checkDigit(doc) + pad(nationality, 3) + dob + checkDigit(dob) + sex.getMrz() + exp + checkDigit(exp) + opt;
		String composite = l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21);
		return head + names + "\n" + l2 + checkDigit(composite);
	}

	public char getCode1()
	{
		return code1;
	}

	public char getCode2()
	{
		return code2;
	}

	public String getIssuingCountry()
	{
		return issuingCountry;
	}

	public String getDocumentNumber()
	{
		return documentNumber;
	}

	public String getSurname()
	{
		return surname;
	}

	public String getGivenNames()
	{
		return givenNames;
	}

	public String getNationality()
	{
		return nationality;
	}

	public MrzDate getDateOfBirth()
	{
		return dateOfBirth;
	}

	public MrzSex getSex()
	{
		return sex;
	}

	public MrzDate getExpirationDate()
	{
		return expirationDate;
	}

	public boolean isValidDocumentNumber()
	{
		return validDocumentNumber;
	}

	public boolean isValidDateOfBirth()
	{
		return validDateOfBirth;
	}

	public boolean isValidExpirationDate()
	{
		return validExpirationDate;
	}

	public boolean isValidComposite()
	{
		return validComposite;
	}

	@Override
	public String toString()
	{
		return String.format("%c%c %s %s: %s, %s (%s), born %s, %s, expires %s", code1, code2, issuingCountry, documentNumber, surname,
				givenNames, nationality, dateOfBirth, sex, expirationDate);
	}
}
