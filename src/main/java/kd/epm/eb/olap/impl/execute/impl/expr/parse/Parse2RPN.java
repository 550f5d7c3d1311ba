package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;

/**
 * 规则公式解析：先转成逆波兰式（运算符优先级 = 低于 + - 低于 * /，括号优先），再构造表达式树。
 * 操作数为实数、成员引用（[维度].[成员]...）或关键字；负号前补 0。
 */
public class Parse2RPN {

    private final String formula;

    private IExpress expr;

    public Parse2RPN(String formula) {
        this.formula = formula;
    }

    public void parse() {
        List<String> rpn = new ArrayList<>(16);
        Deque<String> ops = new ArrayDeque<>(8);
        boolean operand = true;
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                ops.push("(");
                i++;
            } else if (c == ')') {
                while (!ops.isEmpty() && !"(".equals(ops.peek())) {
                    rpn.add(ops.pop());
                }
                if (ops.isEmpty()) {
                    throw error();
                }
                ops.pop();
                operand = false;
                i++;
            } else if ("=+-*/".indexOf(c) >= 0) {
                String op = String.valueOf(c);
                if (operand && c == '-') {
                    rpn.add("0");
                    op = "~";
                }
                while (!ops.isEmpty() && !"=".equals(op) && !"~".equals(op) && priority(ops.peek()) >= priority(op)) {
                    rpn.add(ops.pop());
                }
                ops.push(op);
                operand = true;
                i++;
            } else {
                int start = i;
                while (i < formula.length() && (formula.charAt(i) == '[' || Character.isLetterOrDigit(formula.charAt(i))
                        || formula.charAt(i) == '.' || formula.charAt(i) == '_')) {
                    if (formula.charAt(i) == '[') {
                        i = formula.indexOf(']', i);
                        if (i < 0) {
                            throw error();
                        }
                    }
                    i++;
                }
                if (start == i) {
                    throw error();
                }
                rpn.add(formula.substring(start, i));
                operand = false;
            }
        }
        while (!ops.isEmpty()) {
            rpn.add(ops.pop());
        }
        expr = build(rpn);
    }

    public IExpress getExpr() {
        return expr;
    }

    private IExpress build(List<String> rpn) {
        Deque<IExpress> stack = new ArrayDeque<>(8);
        for (String token : rpn) {
            if (token.length() == 1 && "=+-*/(~".contains(token)) {
                if (stack.size() < 2) {
                    throw error();
                }
                IExpress right = stack.pop();
                stack.push(new BinaryExpr("~".equals(token) ? "-" : token, stack.pop(), right));
            } else if (Character.isDigit(token.charAt(0))) {
                stack.push(new NumberExpr(token));
            } else {
                stack.push(new WordExpr(token));
            }
        }
        if (stack.size() != 1) {
            throw error();
        }
        return stack.pop();
    }

    private static int priority(String op) {
        switch (op) {
            case "=":
                return 1;
            case "+":
            case "-":
                return 2;
            case "*":
            case "/":
                return 3;
            case "~":
                return 4;
            default:
                return 0;
        }
    }

    private KDBizException error() {
        return new KDBizException(ResManager.loadResFormat("规则公式有误：%1", "Parse2RPN_0", "epm-eb-olap", formula));
    }
}
