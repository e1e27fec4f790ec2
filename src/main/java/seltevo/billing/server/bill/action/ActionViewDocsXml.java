/*
 * Variant of ActionViewDocs whose docToFO ignores the pattern and copies the children of "data"
 * into rootNode as raw XML; PDF and ".jrxml" requests still take the parent's paths.
 */
package seltevo.billing.server.bill.action;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Вывод содержимого документа по его идентификатору.
 */
public class ActionViewDocsXml extends ActionViewDocs
{
	/**
	 * Не выполняет трансформации 
	 */
	@Override
	public void docToFO(Document doc, Element rootNode, String patternName)
	{
		Element dataEl = (Element) doc.getElementsByTagName("data").item(0);
		NodeList list = dataEl.getChildNodes();
		for (int i=0,e=list.getLength(); i<e; i++)
		{
			Node item = list.item(i);
			// importNode is required because rootNode belongs to a different document.
			rootNode.appendChild(rootNode.getOwnerDocument().importNode(item, true));
		}
	}	
}
