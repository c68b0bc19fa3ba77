/*
 * Parses the XML with DOM and turns each biolobj element directly under the root into a
 * BiologyObject, holding its description, sampling values, section set (sections with their img
 * sources) and biolstruct elements. Each structure carries its bounding box, surface model source
 * and contour models, whose chaincodes get the bytes of the .pix file named by their model's src.
 * The constructor does all the work, and pixFiles is the state the readers share so each .pix file
 * is read once. Because child and children accept a null parent and attr a null element, a missing
 * element leads to null attributes and empty arrays rather than an exception.
 */
package DImage.TDROperator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a TDR section set: the XML file xmlDirectory + xmlFilename, and the .pix chain-code files
 * its contour models name (paths relative to xmlDirectory). The objects are in allBiolObj; an
 * attribute the file does not have stays null.
 */
public class TDRReader {
	public BiologyObject[] allBiolObj;

	private final String xmlDirectory;
	/**
	 * Keyed by src exactly as written in the XML, so every chaincode of a model, and of any other
	 * model naming the same src, gets the same array.
	 */
	private final Map<String, byte[]> pixFiles = new HashMap<String, byte[]>();

	public TDRReader(String xmlDirectory, String xmlFilename) {
		this.xmlDirectory = xmlDirectory;
		try {
			// The path is plain string concatenation, so xmlDirectory must end in a separator,
			// e.g. "data/" + "set.xml"; the same holds for the .pix paths.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(xmlDirectory + xmlFilename)).getDocumentElement();
			List<Element> objs = children(root, "biolobj");
			allBiolObj = new BiologyObject[objs.size()];
			// Only elements that are direct children of the root are read; children does not
			// search deeper.
			for (int i = 0; i < allBiolObj.length; i++) allBiolObj[i] = readObject(objs.get(i));
		} catch (Exception e) {
			// Parser, missing-file and .pix read failures all end here, so a reader is either
			// fully built or never returned.
			throw new RuntimeException("Cannot read TDR file " + xmlDirectory + xmlFilename, e);
		}
	}

	private BiologyObject readObject(Element obj) throws Exception {
		// description is tested for null before getTextContent, which would otherwise fail;
		// sampling and sectionset may be null because attr and children tolerate it.
		Element description = child(obj, "description");
		Element sampling = child(obj, "sampling");
		Element sectionset = child(obj, "sectionset");
		List<Element> sections = children(sectionset, "section");
		Section[] allSections = new Section[sections.size()];
		for (int i = 0; i < allSections.length; i++) {
			List<Element> imgs = children(sections.get(i), "img");
			Img[] allImgs = new Img[imgs.size()];
			for (int j = 0; j < allImgs.length; j++) allImgs[j] = new Img(attr(imgs.get(j), "src"));
			allSections[i] = new Section(attr(sections.get(i), "number"), allImgs);
		}
		List<Element> structs = children(obj, "biolstruct");
		BiologyStructure[] biolStruct = new BiologyStructure[structs.size()];
		for (int i = 0; i < biolStruct.length; i++) biolStruct[i] = readStructure(structs.get(i));
		return new BiologyObject(attr(obj, "name"), description == null ? null : description.getTextContent(),
				attr(sampling, "stepsize"), attr(sampling, "pointdist"), attr(sampling, "numberofpoints"),
				new Sectionset(attr(sectionset, "firstnum"), attr(sectionset, "lastnum"), allSections), biolStruct);
	}

	private BiologyStructure readStructure(Element struct) throws Exception {
		Element box = child(struct, "boundingbox");
		List<Element> models = children(struct, "contourmodel");
		ContourModel[] contourmodel = new ContourModel[models.size()];
		for (int i = 0; i < contourmodel.length; i++) {
			String src = attr(models.get(i), "src");
			List<Element> contours = children(models.get(i), "contour");
			Contour[] allContours = new Contour[contours.size()];
			for (int j = 0; j < allContours.length; j++) {
				List<Element> codes = children(contours.get(j), "chaincode");
				Chaincode[] allChaincode = new Chaincode[codes.size()];
				for (int k = 0; k < allChaincode.length; k++) {
					Element code = codes.get(k);
					// startpoint, offset and numpoints stay strings; pix gives an empty array when
					// the model has no src.
					allChaincode[k] = new Chaincode(attr(code, "startpoint"), attr(code, "offset"),
							attr(code, "numpoints"), pix(src));
				}
				allContours[j] = new Contour(attr(contours.get(j), "section"), allChaincode);
			}
			contourmodel[i] = new ContourModel(src, allContours);
		}
		return new BiologyStructure(attr(struct, "label"), attr(struct, "name"), attr(struct, "color"),
				attr(box, "min"), attr(box, "max"), attr(child(struct, "surfacemodel"), "src"), contourmodel);
	}

	/** The bytes of a .pix file, read once. */
	private byte[] pix(String src) throws Exception {
		if (src == null) return new byte[0];
		byte[] bytes = pixFiles.get(src);
		if (bytes == null) {
			bytes = Files.readAllBytes(new File(xmlDirectory + src).toPath());
			pixFiles.put(src, bytes);
		}
		return bytes;
	}

	private static String attr(Element e, String name) {
		return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent == null) return list;
		// Text and comment nodes are skipped, and the tag match is case-sensitive.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) list.add((Element) n);
		return list;
	}
}
