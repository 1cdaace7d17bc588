package cytoscape.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cytoscape.equations.Equation;
import org.cytoscape.equations.EquationCompiler;
import org.cytoscape.equations.EquationParser;
import org.cytoscape.equations.Function;

// Stand-in for the Cytoscape 3 desktop's equation compiler: "=NAME(arg, ...)" where each arg is $column, "text" or a number.
public final class Equations implements EquationCompiler, EquationParser {
    private final Map<String, Function> functions = new HashMap<>();
    private Equation equation;
    private String lastError;

    @Override
    public synchronized void registerFunction(Function function) {
        functions.put(function.getName().toUpperCase(), function);
    }

    @Override
    public synchronized Function getFunction(String name) {
        return functions.get(name.toUpperCase());
    }

    @Override
    public EquationParser getParser() {
        return this;
    }

    /**
     * Only a single function call with flat arguments compiles in this stub, with no operators, no
     * nested calls and no ${column name} references, and argument types are not checked against
     * the function; Cytoscape's compiler takes full formula expressions.
     */
    @Override
    public synchronized boolean compile(String text, Map<String, Class<?>> variableTypes) {
        equation = null;
        try {
            String s = text.trim();
            int open = s.indexOf('(');
            if (!s.startsWith("=") || open < 0 || !s.endsWith(")"))
                throw new IllegalArgumentException("expected =NAME(arguments)");
            String name = s.substring(1, open).trim();
            Function f = getFunction(name);
            if (f == null)
                throw new IllegalArgumentException("unknown function " + name);
            List<Object> args = new ArrayList<>();
            for (String arg : splitArgs(s.substring(open + 1, s.length() - 1))) {
                if (arg.startsWith("$")) {
                    String column = arg.substring(1);
                    if (!variableTypes.containsKey(column))
                        throw new IllegalArgumentException("unknown column $" + column);
                    args.add(new Equation.Reference(column));
                } else if (arg.startsWith("\""))
                    args.add(arg.substring(1, arg.length() - 1));
                else
                    args.add(Double.valueOf(arg));
            }
            equation = new Equation(text, f, args, f.getReturnType());
            return true;
        } catch (RuntimeException e) {
            lastError = e.getMessage();
            return false;
        }
    }

    private static List<String> splitArgs(String s) {
        List<String> args = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '"')
                quoted = !quoted;
            if (c == ',' && !quoted) {
                args.add(cur.toString().trim());
                cur.setLength(0);
            } else
                cur.append(c);
        }
        if (quoted)
            throw new IllegalArgumentException("unclosed quote");
        if (cur.toString().trim().length() > 0)
            args.add(cur.toString().trim());
        return args;
    }

    @Override
    public synchronized Equation getEquation() {
        return equation;
    }

    @Override
    public synchronized String getLastErrorMsg() {
        return lastError;
    }
}
