/*
 * Rewrites the bytecode of JDBC connection methods so each call reports its start, its end and any
 * thrown exception to static methods on RootTracer. The constructor matches the method name and
 * exact descriptor against fixed JVM descriptors and sets a category flag. onMethodEnter then
 * calls a begin hook and keeps its boolean result in a new local slot, which every exception and
 * end hook receives. Normal returns are traced through onMethodExit, while visitMaxs wraps the
 * body in a catch-all handler that traces the throwable and rethrows it. Methods matching no
 * descriptor get no hook calls but still receive the rethrowing handler.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * <p>
 * DB关键方法跟踪信息记录( com.mysql.jdbc ) - commit, close, rollback, prepareStatment, serverPrepareStatement, clientPrepareStatement,prepareCall
 */
public class EgSQLConnectionMethodAdviceAdapter extends AdviceAdapter {

    /**
     * The name, class and descriptor are pushed as string constants into every hook call, exactly
     * as given to the constructor.
     */
    private String methodName;//方法名称
    private String className;//类名称
    private String description;//方法描述
    /**
     * At most one category is set, because the constructor tests the names in an else-if chain;
     * all stay false when the descriptor does not match.
     */
    private boolean isCommit;//commiy方法
    private boolean isClose;//close方法
    private boolean isRollback;//rollback方法
    private boolean isPrepareCall = false;
    private boolean isPreparedStatment = false;
    /**
     * Shared by clientPrepareStatement and serverPrepareStatement, so both go through the same
     * prepare hooks.
     */
    private boolean isServerOrClientStatment = false;
    /**
     * Index of a boolean local allocated through the LocalVariablesSorter behind AdviceAdapter; it
     * holds the begin hook's result and is read by every exception and end hook. Being a field
     * initializer, it runs once per adapter, right after the superclass constructor.
     */
    private int okFlag = newLocal(Type.BOOLEAN_TYPE);

    /**
     * A method is traced only when both its name and its exact JVM descriptor match, e.g. commit
     * must be "()V", so an overload with other parameters is left untouched.
     */
    private static final String INTERFACE_CONNECTION_COMMIT_METHOD_DESC = "()V";
    private static final String INTERFACE_CONNECTION_CLOSE_METHOD_DESC = "()V";
    private static final String INTERFACE_CONNECTION_ROLLBACK1_METHOD_DESC = "()V";
    // rollback方法描述; rollback(Savepoint savepoint)
    private static final String INTERFACE_CONNECTION_ROLLBACK2_METHOD_DESC = "(Ljava/sql/Savepoint;)V";

    /**
     * Standard prepareStatement overloads; each starts with a String parameter, which the end hook
     * reads from local slot 1.
     */
    private static final String INTERFACE_CONNECTION_PREPARED_STAT1_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String INTERFACE_CONNECTION_PREPARED_STAT2_METHOD_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String INTERFACE_CONNECTION_PREPARED_STAT3_METHOD_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String INTERFACE_CONNECTION_PREPARED_STAT4_METHOD_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
    private static final String INTERFACE_CONNECTION_PREPARED_STAT5_METHOD_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String INTERFACE_CONNECTION_PREPARED_STAT6_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    /**
     * Each prepareCall overload also starts with the SQL String, so slot 1 holds it here too.
     */
    private static final String INTERFACE_CONNECTION_PREPARE_CALL1_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/CallableStatement;";
    private static final String INTERFACE_CONNECTION_PREPARE_CALL2_METHOD_DESC = "(Ljava/lang/String;II)Ljava/sql/CallableStatement;";
    private static final String INTERFACE_CONNECTION_PREPARE_CALL3_METHOD_DESC = "(Ljava/lang/String;III)Ljava/sql/CallableStatement;";

    /**
     * clientPrepareStatement overloads; METHOD4 ends with a boolean, e.g.
     * "(Ljava/lang/String;IIZ)" is (String, int, int, boolean).
     */
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD1_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD2_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD3_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD4_DESC = "(Ljava/lang/String;IIZ)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD5_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD6_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD7_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";

    /**
     * serverPrepareStatement overloads, matched in their own branch but flagged the same as the
     * client ones.
     */
    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD1_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD2_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD3_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD4_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD5_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD6_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    // END - serverPrepareStatement

    Label startFinally = new Label();

    /**
     * <p>
     * 初始化
     * <p>
     *
     * @param access     方法权限标签
     * @param mv         {@link MethodVisitor}
     * @param methodName 需要拦截的方法名称
     * @param methodDesc 需要经济的方法描述
     */
    public EgSQLConnectionMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String methodDesc, String classNameForInstance, int access2) {
        // The superclass keeps access, name and descriptor to decide where the enter and exit code
        // is emitted.
        super(Opcodes.ASM7, mv, access, methodName, methodDesc);
        this.className = classNameForInstance;
        this.methodName = methodName;
        this.description = methodDesc;
        this.isClose = false;
        this.isCommit = false;
        this.isRollback = false;
        // Because the checks form an else-if chain, a "rollback" whose descriptor is neither
        // listed form leaves every flag false instead of falling through to a later branch.
        if (methodName.equals("commit")
                && description.equals(INTERFACE_CONNECTION_COMMIT_METHOD_DESC)) {
            this.isCommit = true;
        } else if (methodName.equals("close")
                && description.equals(INTERFACE_CONNECTION_CLOSE_METHOD_DESC)) {
            this.isClose = true;
        } else if (methodName.equals("rollback")) {
            // Both rollback() and rollback(Savepoint) are traced the same way.
            if (description.equals(INTERFACE_CONNECTION_ROLLBACK2_METHOD_DESC) || description.equals(INTERFACE_CONNECTION_ROLLBACK1_METHOD_DESC)) {
                this.isRollback = true;
            }
        } else if (methodName.equals("prepareCall")) {
            if (description.equals(INTERFACE_CONNECTION_PREPARE_CALL1_METHOD_DESC) ||
                    description.equals(INTERFACE_CONNECTION_PREPARE_CALL2_METHOD_DESC) ||
                    description.equals(INTERFACE_CONNECTION_PREPARE_CALL3_METHOD_DESC)) {
                this.isPrepareCall = true;
            }
        } else if (methodName.equals("prepareStatement")) {
            if (description.equals(INTERFACE_CONNECTION_PREPARED_STAT1_METHOD_DESC) ||
                    description.equals(INTERFACE_CONNECTION_PREPARED_STAT2_METHOD_DESC) ||
                    description.equals(INTERFACE_CONNECTION_PREPARED_STAT3_METHOD_DESC) ||
                    description.equals(INTERFACE_CONNECTION_PREPARED_STAT4_METHOD_DESC) ||
                    description.equals(INTERFACE_CONNECTION_PREPARED_STAT5_METHOD_DESC) ||
                    description.equals(INTERFACE_CONNECTION_PREPARED_STAT6_METHOD_DESC)) {
                this.isPreparedStatment = true;
            }
        } else if (methodName.equals("clientPrepareStatement")) {
            if (description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD1_DESC) ||
                    description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD2_DESC) ||
                    description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD3_DESC) ||
                    description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD4_DESC) ||
                    description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD5_DESC) ||
                    description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD6_DESC) ||
                    description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD7_DESC)) {
                this.isServerOrClientStatment = true;
            }
        } else if (methodName.equals("serverPrepareStatement")) {
            // START - serverPrepareStatement
            if (description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD1_DESC) ||
                    description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD2_DESC) ||
                    description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD3_DESC) ||
                    description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD4_DESC) ||
                    description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD5_DESC) ||
                    description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD6_DESC)) {
                this.isServerOrClientStatment = true;
            }
        }
        // Logged for every adapter built, whether or not the method matched a category.
        BTMLog.debugLogger.info(" [SQL-Connection MethodAdviceAdapter] : {} \t : {} \t : {} ", className, methodName, description);
    }

    /**
     * <p>
     * {@link  MethodVisitor#visitCode()}
     * </p>
     */
    public void visitCode() {
        // For ordinary methods AdviceAdapter's visitCode emits the onMethodEnter code, so placing
        // the label after it keeps the begin hook outside the protected range; an exception thrown
        // by the begin hook itself is not caught by the handler added in visitMaxs.
        super.visitCode();
        mv.visitLabel(startFinally);
    }

    @Override
    protected void onMethodEnter() {
        // The flag is first set to false, then overwritten with the begin hook's result; the
        // receiver in slot 0 plus the class, method and descriptor strings are its four arguments.
        if (isCommit || isClose || isRollback) {
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcCommitCloseRollbackMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, okFlag);
        } else if (isPrepareCall || isPreparedStatment || isServerOrClientStatment) {
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcPrepareCallPreparedStatmentMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, okFlag);
        }
    }

    /**
     * ATHROW exits are skipped here because any throw inside the body lands in the catch-all
     * handler from visitMaxs, which calls onFinally itself; handling it here as well would report
     * the exception twice.
     */
    @Override
    protected void onMethodExit(int opcode) {
        if (opcode != ATHROW) {
            // trace method exit
            onFinally(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // The handler label is placed after all original code, so startFinally to endFinally
        // covers the whole body after the begin hook; a null type catches every Throwable.
        Label endFinally = new Label();
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        // At handler entry the caught throwable is the only stack item; onFinally(ATHROW) leaves
        // it in place so the following ATHROW rethrows it unchanged.
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        // Adds four slots to the original maximum as room for the pushed hook arguments.
        mv.visitMaxs(maxStack + 4, maxLocals);
    }

    /**
     * <p>
     * 拦截需要输出的方法
     * </p>
     *
     * @param opcode
     */
    private void onFinally(int opcode) {
        // Each hook call consumes exactly what was pushed for it, so the return value or throwable
        // on top of the stack is the same after this code as before it.
        if (isCommit || isClose || isRollback) {
            // On the exception path the throwable is duplicated, so recordSQLException takes the
            // copy as its Object argument while the original stays for the rethrow.
            if (opcode == ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitVarInsn(ILOAD, okFlag);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitVarInsn(ILOAD, okFlag);
            // The exit opcode goes in as an int, e.g. RETURN (177) for a normal commit() or ATHROW
            // (191) from the handler, so the end hook receives which exit path ran.
            mv.visitLdcInsn(opcode);

            // For void methods such as commit the stack is empty at RETURN, so only these five
            // arguments are on it for this call.
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        } else if (isPrepareCall || isPreparedStatment || isServerOrClientStatment) {
            // On the handler path the exception is recorded first, then the end hook below runs as
            // well, so a failing prepare call produces both calls.
            if (opcode == ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitVarInsn(ILOAD, okFlag);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            // Duplicates the top value, which is the returned statement on ARETURN or the
            // throwable on the handler path, so the end hook gets it as its first argument without
            // disturbing the real return or rethrow.
            mv.visitInsn(Opcodes.DUP);
            // Slot 1 is the first parameter, the SQL String, in every matched prepare descriptor,
            // since these are instance methods with this in slot 0.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitVarInsn(ILOAD, okFlag);
            mv.visitLdcInsn(opcode);
            // Seven arguments match the seven values pushed above: the duplicated value, the SQL
            // string, three name strings, the flag and the opcode.
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcPrepareCallPreparedStatmentMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    }
}
