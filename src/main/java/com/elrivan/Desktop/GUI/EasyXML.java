package com.elrivan.Desktop.GUI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Settings kept as an XML document: one element per section below the root, and each setting is
 * an attribute of its section, e.g.
 * <pre>
 * &lt;EasyXML&gt;&lt;ElriVan username="" syntaxHighlightEnabled="true"/&gt;&lt;/EasyXML&gt;
 * </pre>
 */
public class EasyXML
{
	private static final String ROOT = "EasyXML";
	private Document document;

	public EasyXML()
	{
		try
		{
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(document.createElement(ROOT));
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Replaces the settings with those read from the stream.
	 */
	public void loadFrom(InputStream in) throws IOException
	{
		try
		{
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e);
		}
		catch (SAXException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Returns defaultValue when the section or the key is missing.
	 */
	public String getAttribute(String section, String key, String defaultValue)
	{
		Element element = getSection(section, false);
		if (element == null || !element.hasAttribute(key))
		{
			return defaultValue;
		}
		return element.getAttribute(key);
	}

	/**
	 * Sets the key in the section, creating the section when needed.
	 */
	public void addAttribute(String section, String key, String value)
	{
		getSection(section, true).setAttribute(key, value);
	}

	public void saveTo(OutputStream out) throws IOException
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		}
		catch (TransformerException e)
		{
			throw new IOException(e);
		}
	}

	private Element getSection(String section, boolean createFlag)
	{
		Element root = document.getDocumentElement();
		NodeList list = root.getElementsByTagName(section);
		if (list.getLength() > 0)
		{
			return (Element) list.item(0);
		}
		if (!createFlag)
		{
			return null;
		}
		Element element = document.createElement(section);
		root.appendChild(element);
		return element;
	}
}
