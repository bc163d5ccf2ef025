/*
 * SAX handler that turns a SEPA unpaid-items XML file into a SepaMessage object holding
 * SepaNotification children, each of which holds SepaEntry children. parse resets the element
 * stack and the message, then passes this handler to Utilities.parseXml. startElement creates a
 * notification on Ntfctn and an entry on Ntry, and pushes every tag name. characters gathers text,
 * and endElement copies that text into the field chosen by tag name and, where names repeat, by
 * the parent or grandparent on the stack. Entries always attach to the most recently opened
 * notification.
 */
package com.dormetor.compta.traitement.impayes;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.util.Utilities;

import java.io.File;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImpayesParser extends DefaultHandler
{
	/**
	 * These are the notification and entry currently being filled; endElement writes into them, so
	 * each must have been set by an earlier Ntfctn or Ntry start tag.
	 */
	private CObject message, notification, entry;
	/**
	 * Names of the open elements, innermost on top: pushed in startElement and popped as the last
	 * step of endElement.
	 */
	private Stack<String> stack;

	public ImpayesParser() 
	{
	}

	public CObject parse(File file) throws Exception
	{
		stack = new Stack<String>();
		message = new CObject(CClass.get("SepaMessage"));
		Utilities.parseXml(file, this);
		System.out.println("");
		return message;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (qName.equals("Ntfctn"))
		{
			notification = new CObject(CClass.get("SepaNotification"));
			CObjectSet notifs = (CObjectSet)message.getCurrentValue("notifications");
			// An empty notifications set is replaced by a fresh CSimpleObjectSet attached to the
			// message; a non-empty one is reused, so later notifications are appended to it.
			if (notifs.size() == 0)
			{
				notifs = new CSimpleObjectSet(CClass.get("SepaNotification"));
				notifs.setParent(message);
				message.setValue("notifications", notifs);
			}
			
			notifs.setParent(message);
			notifs.addObject(notification);
			
			notification.setParent(message);
		}
		else if (qName.equals("Ntry"))
		{
			entry = new CObject(CClass.get("SepaEntry"));
			CObjectSet entries = (CObjectSet)notification.getCurrentValue("entries");
			// The same rule applies to the entries of the current notification.
			if (entries.size() == 0)
			{
				entries = new CSimpleObjectSet(CClass.get("SepaEntry"));
				entries.setParent(notification);
				notification.setValue("entries", entries);
			}
			
			entries.setParent(notification);
			entries.addObject(entry);
			
			entry.setParent(notification);
		}
		stack.push(qName);
	}

	String element;
	/**
	 * Collects the current text across possibly several characters calls; it is cleared only in
	 * endElement.
	 */
	StringBuffer buffer;
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Newlines are removed and the rest is trimmed, which also drops whitespace left between
		// tags, because the buffer is not cleared on start tags: for "\n  ABC\n" the value becomes
		// "ABC". An element with no text at all gives null.
		String str = buffer != null ? buffer.toString().replace("\n", "").trim() : null;
		buffer = null;
		if (qName.equals("MsgId"))
		{
			message.setValue("ref", str);
		}
		else if (qName.equals("CreDtTm") && stack.get(stack.size()-2).equals("GrpHdr"))
		{
			message.setValue("date", Utilities.parse(str, "yyyy-MM-dd'T'HH:mm:ss"));
		}
		else if (qName.equals("Id") && stack.get(stack.size()-2).equals("Ntfctn"))
		{
			notification.setValue("id", str);
		}
		else if (qName.equals("CreDtTm") && stack.get(stack.size()-2).equals("Ntfctn"))
		{
			notification.setValue("date", Utilities.parse(str, "yyyy-MM-dd'T'HH:mm:ss"));
		}
		else if (qName.equals("IBAN") && stack.get(stack.size()-3).equals("Acct"))
		{
			notification.setValue("iban", str);
		}
		else if (qName.equals("Ccy") && stack.get(stack.size()-2).equals("Acct"))
		{
			notification.setValue("currency", str);
		}
		else if (qName.equals("Nm") && stack.get(stack.size()-2).equals("Acct"))
		{
			notification.setValue("name", str);
		}
		else if (qName.equals("BIC") && stack.get(stack.size()-2).equals("FinInstnId"))
		{
			notification.setValue("bic", str);
		}
		else if (qName.equals("NtryRef"))
		{
			entry.setValue("ref", str);
		}
		else if (qName.equals("Amt") && stack.get(stack.size()-2).equals("Ntry"))
		{
			// Double.parseDouble throws on a non-numeric amount, which stops the parse.
			entry.setValue("amount", Double.parseDouble(str));
		}
		else if (qName.equals("CdtDbtInd"))
		{
			// DBIT gives "D" and CRDT gives "C"; any other value stores null.
			entry.setValue("direction", str.equals("DBIT") ? "D" : str.equals("CRDT") ? "C" : null);
		}
		else if (qName.equals("Dt"))
		{
			// Entry dates carry only a day, unlike the timestamps of the message and the
			// notification.
			entry.setValue("date", Utilities.parse(str, "yyyy-MM-dd"));
		}
		else if (qName.equals("Ustrd"))
		{
			entry.setValue("motifPaiement", str);
		}
		else if (qName.equals("MndtId"))
		{
			entry.setValue("releveMandat", str);
		}
		else if (qName.equals("Nm") && stack.get(stack.size()-2).equals("Dbtr"))
		{
			entry.setValue("name", str);
		}
		else if (qName.equals("BIC") && stack.get(stack.size()-2).equals("OrgId"))
		{
			entry.setValue("bic", str);
		}
		else if (qName.equals("BICOrBEI") && stack.get(stack.size()-2).equals("OrgId"))
		{
			entry.setValue("bic", str);
		}
		else if (qName.equals("IBAN") && stack.get(stack.size()-3).equals("DbtrAcct"))
		{
			entry.setValue("iban", str);
		}
		else if (qName.equals("Cd") && stack.get(stack.size()-2).equals("Rsn"))
		{
			entry.setValue("motifImpaye", str);
		}
		else if (qName.equals("AddtlInf"))
		{
			// Only /RTYP/RJCT and /RTYP/RTRN are mapped, to Rejet and Retour respectively; any
			// other text stores null.
			entry.setValue("natureImpaye", str.equals("/RTYP/RJCT") ? "Rejet" : str.equals("/RTYP/RTRN") ? "Retour" : null);
		}
		else if (qName.equals("EndToEndId"))
		{
			entry.setValue("endToEndId", str);
		}
		buffer = null;
		stack.pop();
	}

	@Override		
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may deliver one element's text in several chunks, so the chunks are appended to a
		// single buffer.
		if (buffer == null)
			buffer = new StringBuffer ();
		buffer.append(ch, start, length);
	}
}
