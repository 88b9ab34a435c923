/*
 * Loads a WsForm from a local XML file through XmlImport and writes a form back through XmlExport,
 * each only when the path names an existing regular file. Failures are printed and reported as
 * null or false.
 */
package de.bellero.adept2.extensions.formdesigner.model.factory;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.xml.XmlExport;
import de.bellero.adept2.extensions.formdesigner.xml.XmlImport;

import java.io.File;
import java.io.Serializable;

public class ModelManager implements Serializable{
	
	public WsForm loadWsForm(String localFilepath, ModelObjectCount count){
		try {
			File file = new File(localFilepath);
			if(file.exists() && file.isFile()){
				return XmlImport.generateModelFromXml(file, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return null;
	}
	
	public boolean saveWsForm(AbstractWorksheetNode form, String localFilepath){
		try {
			File file = new File(localFilepath);
			// Saving never creates a file: a missing path returns false. A node that is not a
			// WsForm fails the cast, which the catch also turns into false.
			if(file.exists() && file.isFile()){
				return XmlExport.generateXmlFromModel((WsForm)form, file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return false;
	}

}
