/*
 * Describes one document type and its settings as a mutable bean used by the document type and
 * bill services; the setup text is kept raw and parsed anew each time the settings are asked for.
 */
package ru.seltevo.bgbilling.modules.bill.common.bean;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

import ru.seltevo.common.Preferences;

/**
 * A document type (row of bill_doc_type_&lt;mid&gt;): kind (1 = bill, 2 = invoice), positions,
 * pattern, options, numeration pool and the composition of the contract data in the XML.
 */
public class DocType
{
	private int id;
	private String title;
	private String comment;
	private int type;
	/**
	 * positionList and the module and plugin sets start as empty LinkedHashSets, which drop
	 * duplicate ids and keep insertion order.
	 */
	private Set<Integer> positionList = new LinkedHashSet<Integer>();
	private String pattern;
	private String setupString;
	/**
	 * The four boolean flags default to false and are independent fields; the bean enforces no
	 * relation between them.
	 */
	private boolean createWhenLessOrEqZero;
	private boolean subContractPositions;
	private boolean createWhenStronglyLessZero;
	private boolean nSubContractPositions;
	private int npid;
	/**
	 * Null by default, unlike the other three sets, so readers must check for null before
	 * iterating it.
	 */
	private Set<Integer> xmlContractConsist;
	private Set<Integer> xmlModulesConsist = new LinkedHashSet<Integer>();
	private Set<Integer> xmlPluginsConsist = new LinkedHashSet<Integer>();

	public DocType()
	{
	}

	/**
	 * The settings of the type, parsed from setupString.
	 */
	@XmlTransient
	public Preferences getSetup()
	{
		// Builds a fresh Preferences object on every call, so changes to the returned object never
		// reach setupString and each call repeats the parsing; @XmlTransient keeps this derived
		// view out of the XML form.
		return new Preferences( setupString );
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public Set<Integer> getPositionList()
	{
		return positionList;
	}

	public void setPositionList( Set<Integer> positionList )
	{
		this.positionList = positionList;
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern( String pattern )
	{
		this.pattern = pattern;
	}

	public String getSetupString()
	{
		return setupString;
	}

	public void setSetupString( String setupString )
	{
		this.setupString = setupString;
	}

	public boolean isCreateWhenLessOrEqZero()
	{
		return createWhenLessOrEqZero;
	}

	public void setCreateWhenLessOrEqZero( boolean createWhenLessOrEqZero )
	{
		this.createWhenLessOrEqZero = createWhenLessOrEqZero;
	}

	public boolean isSubContractPositions()
	{
		return subContractPositions;
	}

	public void setSubContractPositions( boolean subContractPositions )
	{
		this.subContractPositions = subContractPositions;
	}

	public boolean isCreateWhenStronglyLessZero()
	{
		return createWhenStronglyLessZero;
	}

	public void setCreateWhenStronglyLessZero( boolean createWhenStronglyLessZero )
	{
		this.createWhenStronglyLessZero = createWhenStronglyLessZero;
	}

	/**
	 * By JavaBeans decapitalization rules the property derived from isNSubContractPositions is
	 * NSubContractPositions, keeping the capital N because the first two letters are both upper
	 * case; renaming these accessors would change that name in any binding.
	 */
	public boolean isNSubContractPositions()
	{
		return nSubContractPositions;
	}

	public void setNSubContractPositions( boolean nSubContractPositions )
	{
		this.nSubContractPositions = nSubContractPositions;
	}

	public int getNpid()
	{
		return npid;
	}

	public void setNpid( int npid )
	{
		this.npid = npid;
	}

	public Set<Integer> getXmlContractConsist()
	{
		return xmlContractConsist;
	}

	public void setXmlContractConsist( Set<Integer> xmlContractConsist )
	{
		this.xmlContractConsist = xmlContractConsist;
	}

	public Set<Integer> getXmlModulesConsist()
	{
		return xmlModulesConsist;
	}

	public void setXmlModulesConsist( Set<Integer> xmlModulesConsist )
	{
		this.xmlModulesConsist = xmlModulesConsist;
	}

	public Set<Integer> getXmlPluginsConsist()
	{
		return xmlPluginsConsist;
	}

	public void setXmlPluginsConsist( Set<Integer> xmlPluginsConsist )
	{
		this.xmlPluginsConsist = xmlPluginsConsist;
	}
}
