package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Stack;

import org.apache.poi.xssf.usermodel.XSSFCell;

import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 计算列公式（列标识、数字、+ - * /、括号）的解析：转为逆波兰式，在表格行上求值
 */
public class ExpressionParseHelper {

    private ExpressionParseHelper() {
    }

    public static Iexpression parse(String formula) throws Exception {
        Stack<Character> operators = new Stack<>();
        operators.push('#');
        Stack<Object> operand = new Stack<>();
        toNBL(formula, operators, operand);
        return new NblExpression(new ArrayList<>(operand));
    }

    /**
     * 中缀公式转逆波兰式：结果按序留在 operand 中（列标识为 String，数字为 BigDecimal，运算符为 Character），
     * operators 以 '#' 打底；返回公式引用的列标识
     */
    public static List<String> toNBL(String formula, Stack<Character> operators, Stack<Object> operand) throws Exception {
        List<String> colKeys = new ArrayList<>(8);
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '.' || c == '_') {
                int start = i;
                while (i < formula.length() && (Character.isLetterOrDigit(formula.charAt(i))
                        || formula.charAt(i) == '.' || formula.charAt(i) == '_')) {
                    i++;
                }
                String token = formula.substring(start, i);
                if (Character.isDigit(c) || c == '.') {
                    operand.push(new BigDecimal(token));
                } else {
                    operand.push(token);
                    colKeys.add(token);
                }
            } else if (c == '(') {
                operators.push(c);
                i++;
            } else if (c == ')') {
                while (operators.peek() != '(') {
                    if (operators.peek() == '#') {
                        throw new Exception("unmatched ) in " + formula);
                    }
                    operand.push(operators.pop());
                }
                operators.pop();
                i++;
            } else if (priority(c) > 0) {
                while (priority(operators.peek()) >= priority(c)) {
                    operand.push(operators.pop());
                }
                operators.push(c);
                i++;
            } else {
                throw new Exception("unexpected '" + c + "' in " + formula);
            }
        }
        while (operators.peek() != '#') {
            if (operators.peek() == '(') {
                throw new Exception("unmatched ( in " + formula);
            }
            operand.push(operators.pop());
        }
        return colKeys;
    }

    private static int priority(char operator) {
        return operator == '*' || operator == '/' ? 2 : operator == '+' || operator == '-' ? 1 : 0;
    }

    private static class NblExpression implements Iexpression {
        private final List<Object> nbl;
        private SheetExpressionContext context;

        NblExpression(List<Object> nbl) {
            this.nbl = nbl;
        }

        @Override
        public void setContext(SheetExpressionContext context) {
            this.context = context;
        }

        /** 列取当前行该列的值（空为 0）；除数为 0 时结果为 0 */
        @Override
        public BigDecimal calculate() {
            Deque<BigDecimal> values = new ArrayDeque<>(nbl.size());
            for (Object item : nbl) {
                if (item instanceof BigDecimal) {
                    values.push((BigDecimal) item);
                } else if (item instanceof String) {
                    values.push(cellValue((String) item));
                } else {
                    BigDecimal right = values.pop();
                    BigDecimal left = values.pop();
                    char operator = (Character) item;
                    values.push(operator == '+' ? left.add(right) : operator == '-' ? left.subtract(right)
                            : operator == '*' ? left.multiply(right) : right.signum() == 0 ? BigDecimal.ZERO
                            : left.divide(right, 10, RoundingMode.HALF_UP));
                }
            }
            return values.pop();
        }

        private BigDecimal cellValue(String colKey) {
            Integer index = context.getMeasureIndex().get("f" + colKey);
            XSSFCell cell = index == null ? null : context.getRow().getCell(index);
            BigDecimal value = cell == null ? null : ConvertUtils.toDecimal(cell.getStringCellValue());
            return value == null ? BigDecimal.ZERO : value;
        }
    }
}
