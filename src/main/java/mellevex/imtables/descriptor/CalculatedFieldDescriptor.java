/*
 * Builds the descriptor for a computed column from its column id. The id's second character picks
 * a layout, and the expression text is read from a per-layout file and compiled against that
 * layout. The compiled expression's type then sets the value representation and the database type.
 * The file's modification time is recorded at construction so isUpToDate can later tell whether
 * the file changed. The column is named CALC_ plus the upper-cased id and belongs to the layout's
 * table.
 */
package mellevex.imtables.descriptor;

import mellevex.exception.IMException;
import mellevex.expression.IMExpression;
import mellevex.expression.IMExpressionContextLayout;
import mellevex.expression.IMExpressionEvaluator;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.ConfigFileResult;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class CalculatedFieldDescriptor extends FieldDescriptor
{
	/**
	 * Set once from the expression file; isUpToDate is false after any edit, and also after
	 * deletion, since lastModified then returns 0.
	 */
	private final long m_ltimeStamp;
	public boolean isUpToDate(){
		return new File(m_confFileName).lastModified() == m_ltimeStamp;
	}
	private final String m_confFileName;
	public final IMExpression m_expression;
	public final String m_sexpr;
	public final Set<String> m_dependingColids;
	public final LayoutDescriptor m_layoutDescriptor;

	public CalculatedFieldDescriptor(final String colid)
	{
		super(colid);

		// Only ids starting with x or p are accepted, and the check runs before any file is
		// touched.
		if (!colid.startsWith("x") && !colid.startsWith("p"))
			throw new RuntimeException("Not a calculated colid: " + colid);

		// charAt(1) throws for a one-character id; the first character of the decoded second
		// character is taken as the list type.
		final char listType = FieldPointer.maxRadDecode("" + colid.charAt(1)).charAt(0);
		m_layoutDescriptor = LayoutDescriptor.getLD4ListType(listType);
		if(m_layoutDescriptor == null)
			throw new RuntimeException("m_layoutDescriptor is null, listType: " + (int) listType + " colid: " + colid);

		String fileName = ConfigFileResult.getCalculatedFieldsDir() + "/" + m_layoutDescriptor.m_slayoutType + "/" + colid + ".exp";
		// A p id uses the second directory only when the file is missing from the first, and takes
		// its UI name from fieldNames.rec under CASES_HOME, which is empty if the id is absent; an
		// x id uses the id itself.
		if(colid.startsWith("p"))
			{
				if(!(new File(fileName)).exists())
					fileName = ConfigFileResult.getEPCalculatedFieldsDir() + "/" + m_layoutDescriptor.m_slayoutType + "/" + colid + ".exp";

				final IMProperties tmpProps = new IMProperties();
				tmpProps.recRead(IMEnvBase.getEnv("CASES_HOME") + "/cfg/calculated_fields/fieldNames.rec");
				m_uiname = tmpProps.getProperty(colid, "");
			}
		else
			{
				m_uiname = colid;
			}

		m_confFileName = fileName;
		m_ltimeStamp = new File(m_confFileName).lastModified();

		m_sexpr = Helper.readTextFile(m_confFileName);

		final IMExpressionEvaluator evaluator = new IMExpressionEvaluator();

		// While the expression compiles, this context gathers the column ids it references; they
		// become m_dependingColids.
		final IMExpressionContextLayout layoutContext = new IMExpressionContextLayout(m_layoutDescriptor.m_slayoutType);
		try
		{
			m_expression = evaluator.getExpressionSQL(m_sexpr, layoutContext);
		}
		catch (final IMException e)
		{
			// A compile failure is rethrown unchecked, so no descriptor is created for a bad
			// expression.
			throw new RuntimeException(e);
		}
		m_dependingColids = layoutContext.m_colids;

		// number, interval and boolean map to INT, while string and datetime map to CHAR; for
		// example, datetime gives vr xd with CHAR, and any other type throws.
		final String type = m_expression.getType();
		if ("number".equals(type))
		{
			m_vr = "xn";
			m_dbtype = "INT";
		}
		else if ("string".equals(type))
		{
			m_vr = "xs";
			m_dbtype = "CHAR";
		}
		else if ("datetime".equals(type))
		{
			m_vr = "xd";
			m_dbtype = "CHAR";
		}
		else if ("interval".equals(type))
		{
			m_vr = "xi";
			m_dbtype = "INT";
		}
		else if ("boolean".equals(type))
		{
			m_vr = "xb";
			m_dbtype = "INT";
		}
		else
			throw new RuntimeException ("Invalid expression type: " + type);
		m_defsort = "";

		m_tableNames = new HashSet<String>();
		m_tableNames.add(m_layoutDescriptor.m_stable);
		// For example, colid x1abc gives CALC_X1ABC.
		m_dbname = "CALC_" + colid.toUpperCase();
	}

	@Override
	public String toString()
	{
		return "(dbName=\"" + m_dbname + "\", uiName=\"" + m_uiname + "\")";
	}
}
