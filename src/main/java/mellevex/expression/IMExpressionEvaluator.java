/*
 * Turns the text of a calculated field into SQL with a recursive-descent parser. getExpressionSQL
 * splits the text into tokens, then or() descends through and, not, comparison, sum, term and
 * primary, one method per binding level, each wrapping its operands' SQL in parentheses. Field ids
 * are resolved through the context passed to getExpressionSQL. The parser keeps that context in
 * m_context, along with the token list and the position m_pos, and all three are reset on each
 * call, so one instance parses one expression at a time. binary checks that both operands share a
 * type and picks the SQL for the operator.
 */
package mellevex.expression;

import mellevex.exception.IMException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the expression of a calculated field and gives its SQL. Operands are the field ids of a
 * context, numbers, 'text' and parentheses; the operators, from the loosest binding: or, and,
 * not, the comparisons = &lt;&gt; &lt; &lt;= &gt; &gt;=, + -, * /.
 */
public class IMExpressionEvaluator
{
    /**
     * Each match skips leading blanks and takes one token; the two-character comparisons come
     * before the single characters so that <= is not split into < and =.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|[A-Za-z0-9_.]+|<=|>=|<>|[-+*/()=<>])");
    /**
     * A number token has digits with an optional fraction; a sign is not part of it, and primary
     * has no unary minus, so -1 is a syntax error at the minus.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");
    /**
     * Field ids may not hold a dot, so a token such as a.b passes the tokenizer but is refused by
     * primary.
     */
    private static final Pattern FIELD = Pattern.compile("[A-Za-z0-9_]+");
    /** A quoted yyyyMMdd_HHmmss, a datetime where it faces one. */
    private static final Pattern DATETIME_TEXT = Pattern.compile("'\\d{8}_\\d{6}'");
    private static final Set<String> COMPARISONS = Set.of("=", "<>", "<", "<=", ">", ">=");
    private static final Set<String> ARITHMETIC = Set.of("+", "-", "*", "/");
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not");

    private final List<String> m_tokens = new ArrayList<String>();
    private int m_pos;
    private IMExpressionContextLayout m_context;

    public IMExpression getExpressionSQL(String text, IMExpressionContextLayout context) throws IMException
    {
        // A null text parses as empty, which yields no tokens and fails in primary with the
        // early-end error.
        String expression = text == null ? "" : text;
        m_context = context;
        m_tokens.clear();
        m_pos = 0;
        Matcher m = TOKEN.matcher(expression);
        // lookingAt matches only at the start of the region, and the region is moved past each
        // token; the loop stops at the first character no token fits, and regionStart then marks
        // that place.
        while (m.lookingAt())
        {
            m_tokens.add(m.group(1));
            m.region(m.end(), expression.length());
        }
        // Only blanks may remain after the tokens; for the text a # b the error names # b.
        if (!expression.substring(m.regionStart()).isBlank())
        {
            throw new IMException("Syntax error at: " + expression.substring(m.regionStart()).trim());
        }
        IMExpression result = or();
        // Leftover tokens mean a second part that nothing joins: in 1 < 2 < 3 the comparison level
        // takes only 1 < 2, so the error names the second <.
        if (m_pos < m_tokens.size())
        {
            throw new IMException("Syntax error at: " + m_tokens.get(m_pos));
        }
        return result;
    }

    private String peek()
    {
        return m_pos < m_tokens.size() ? m_tokens.get(m_pos) : null;
    }

    /** The next token when it is one of the given ones, else null. */
    private String accept(Set<String> tokens)
    {
        String token = peek();
        if (token == null || !tokens.contains(token))
        {
            return null;
        }
        m_pos++;
        return token;
    }

    private IMExpression or() throws IMException
    {
        IMExpression e = and();
        while (accept(Set.of("or")) != null)
        {
            e = binary(e, "or", and());
        }
        return e;
    }

    private IMExpression and() throws IMException
    {
        IMExpression e = not();
        while (accept(Set.of("and")) != null)
        {
            e = binary(e, "and", not());
        }
        return e;
    }

    private IMExpression not() throws IMException
    {
        if (accept(Set.of("not")) == null)
        {
            return comparison();
        }
        IMExpression e = not();
        if (!"boolean".equals(e.getType()))
        {
            throw new IMException("Type mismatch: not " + e.getType());
        }
        return new IMExpression("boolean", "(NOT " + e.getSQL() + ")");
    }

    /**
     * Worked example: 1 + 2 * 3 = 7 gives (2 * 3) from term, (1 + (2 * 3)) from sum, and here the
     * boolean ((1 + (2 * 3)) = 7).
     */
    private IMExpression comparison() throws IMException
    {
        IMExpression e = sum();
        String op = accept(COMPARISONS);
        return op == null ? e : binary(e, op, sum());
    }

    private IMExpression sum() throws IMException
    {
        IMExpression e = term();
        for (String op; (op = accept(Set.of("+", "-"))) != null; )
        {
            e = binary(e, op, term());
        }
        return e;
    }

    private IMExpression term() throws IMException
    {
        IMExpression e = primary();
        for (String op; (op = accept(Set.of("*", "/"))) != null; )
        {
            e = binary(e, op, primary());
        }
        return e;
    }

    private IMExpression primary() throws IMException
    {
        String token = peek();
        if (token == null)
        {
            throw new IMException("Syntax error: the expression ends early");
        }
        m_pos++;
        if ("(".equals(token))
        {
            IMExpression e = or();
            if (accept(Set.of(")")) == null)
            {
                throw new IMException("Syntax error: ) missing");
            }
            return e;
        }
        if (token.startsWith("'"))
        {
            return new IMExpression("string", token.replace("\\", "\\\\"));
        }
        if (NUMBER.matcher(token).matches())
        {
            return new IMExpression("number", token);
        }
        if (FIELD.matcher(token).matches() && !KEYWORDS.contains(token))
        {
            return m_context.getField(token);
        }
        throw new IMException("Syntax error at: " + token);
    }

    private static String date(IMExpression e)
    {
        return "STR_TO_DATE(" + e.getSQL() + ",'%Y%m%d_%H%i%s')";
    }

    /** Two operands of like types joined by an operator. */
    private static IMExpression binary(IMExpression a, String op, IMExpression b) throws IMException
    {
        // A quoted text in yyyyMMdd_HHmmss form is taken as a datetime when the other operand is
        // one, so both sides then go through STR_TO_DATE.
        if ("datetime".equals(b.getType()) && DATETIME_TEXT.matcher(a.getSQL()).matches())
        {
            a = new IMExpression("datetime", a.getSQL());
        }
        if ("datetime".equals(a.getType()) && DATETIME_TEXT.matcher(b.getSQL()).matches())
        {
            b = new IMExpression("datetime", b.getSQL());
        }
        String type = a.getType();
        if (type.equals(b.getType()))
        {
            if (COMPARISONS.contains(op))
            {
                return "datetime".equals(type) ? new IMExpression("boolean", "(" + date(a) + " " + op + " " + date(b) + ")")
                       : new IMExpression("boolean", "(" + a.getSQL() + " " + op + " " + b.getSQL() + ")");
            }
            if ("number".equals(type) && ARITHMETIC.contains(op) || "boolean".equals(type) && KEYWORDS.contains(op))
            {
                return new IMExpression(type, "(" + a.getSQL() + " " + op + " " + b.getSQL() + ")");
            }
            if ("string".equals(type) && "+".equals(op))
            {
                return new IMExpression("string", "CONCAT(" + a.getSQL() + ", " + b.getSQL() + ")");
            }
            if ("datetime".equals(type) && "-".equals(op))
            {
                return new IMExpression("interval", "TIMESTAMPDIFF(SECOND, " + date(b) + ", " + date(a) + ")");
            }
        }
        throw new IMException("Type mismatch: " + a.getType() + " " + op + " " + b.getType());
    }
}
