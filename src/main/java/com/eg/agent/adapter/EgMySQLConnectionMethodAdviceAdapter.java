/*
 * Instruments connection methods with RootTracer calls, sorting each one in the constructor by
 * name and exact descriptor into a transaction group (commit, close, rollback) or a
 * statement-creation group (prepareCall, prepareStatement, clientPrepareStatement,
 * serverPrepareStatement). Each group gets its own begin call at entry, whose boolean result is
 * saved in a new local. It also gets its own exit code, run before each normal return and in a
 * catch-all handler that visitMaxs adds around the body and that rethrows. The statement-creation
 * exit hands over the value on top of the stack and the SQL text from slot 1. A method matching no
 * descriptor gets only the rethrowing handler.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgMySQLConnectionMethodAdviceAdapter extends AdviceAdapter {

    private String methodName;
    private String className;
    private String description;
    /**
     * At most one of these six flags ends up true, since the constructor's if-else chain tests
     * distinct method names.
     */
    private boolean isCommit;
    private boolean isClose;
    private boolean isRollback;
    private boolean isPrepareCall = false;
    private boolean isPreparedStatment = false;
    private boolean isServerOrClientStatment = false;

    /**
     * Several of these share the same string, such as the three ()V forms, so a method matches
     * only on name plus descriptor together.
     */
    private static final String INTERFACE_CONNECTION_COMMIT_METHOD_DESC = "()V";
    private static final String INTERFACE_CONNECTION_CLOSE_METHOD_DESC = "()V";
    private static final String INTERFACE_CONNECTION_ROLLBACK1_METHOD_DESC = "()V";
    private static final String INTERFACE_CONNECTION_ROLLBACK2_METHOD_DESC = "(Ljava/sql/Savepoint;)V";

    /**
     * Every statement-creation descriptor begins with a String parameter, the value the exit code
     * loads from slot 1.
     */
    private static final String INTERFACE_CONNECTION_PREPARED_STAT1_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String INTERFACE_CONNECTION_PREPARED_STAT2_METHOD_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String INTERFACE_CONNECTION_PREPARED_STAT3_METHOD_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String INTERFACE_CONNECTION_PREPARED_STAT4_METHOD_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
    private static final String INTERFACE_CONNECTION_PREPARED_STAT5_METHOD_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String INTERFACE_CONNECTION_PREPARED_STAT6_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    private static final String INTERFACE_CONNECTION_PREPARE_CALL1_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/CallableStatement;";
    private static final String INTERFACE_CONNECTION_PREPARE_CALL2_METHOD_DESC = "(Ljava/lang/String;II)Ljava/sql/CallableStatement;";
    private static final String INTERFACE_CONNECTION_PREPARE_CALL3_METHOD_DESC = "(Ljava/lang/String;III)Ljava/sql/CallableStatement;";

    /**
     * The client list holds the six shapes also accepted for prepareStatement plus (String, int,
     * int, boolean), seven in all; the server list holds only the six.
     */
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD1_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD2_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD3_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD4_DESC = "(Ljava/lang/String;IIZ)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD5_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD6_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD7_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";

    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD1_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD2_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD3_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD4_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD5_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD6_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    /**
     * Allocated through the adapter; it carries the begin call's result to the exit code on every
     * path.
     */
    private int okFlag = newLocal(Type.BOOLEAN_TYPE);

    Label startFinally = new Label();

    public EgMySQLConnectionMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int amethod) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.className = className;
        this.methodName = name;
        this.description = desc;
        // Flags are reset and then at most one is raised: prepareStatement with
        // (Ljava/lang/String;II)Ljava/sql/PreparedStatement; matches the third form and sets
        // isPreparedStatment, while rollback with (I)V matches neither rollback form and leaves
        // every flag false.
        this.isClose = false;
        this.isCommit = false;
        this.isRollback = false;
        if (this.methodName.equals("commit") && this.description.equals(INTERFACE_CONNECTION_COMMIT_METHOD_DESC)) {
            this.isCommit = true;
        } else if (this.methodName.equals("close") && this.description.equals(INTERFACE_CONNECTION_CLOSE_METHOD_DESC)) {
            this.isClose = true;
        } else if (methodName.equals("rollback")) {
            if ((this.description.equals(INTERFACE_CONNECTION_ROLLBACK1_METHOD_DESC)) || 
                (this.description.equals(INTERFACE_CONNECTION_ROLLBACK2_METHOD_DESC))) {
                this.isRollback = true;
            }
        } else if (methodName.equals("prepareCall")) {
            if ((this.description.equals(INTERFACE_CONNECTION_PREPARE_CALL1_METHOD_DESC)) ||
                (this.description.equals(INTERFACE_CONNECTION_PREPARE_CALL2_METHOD_DESC)) ||
                (this.description.equals(INTERFACE_CONNECTION_PREPARE_CALL3_METHOD_DESC))) {
                this.isPrepareCall = true;
            }
        } else if (methodName.equals("prepareStatement")) {
            if ((this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT1_METHOD_DESC)) ||
                (this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT2_METHOD_DESC)) ||
                (this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT3_METHOD_DESC)) ||
                (this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT4_METHOD_DESC)) ||
                (this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT5_METHOD_DESC)) ||
                (this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT6_METHOD_DESC))) {
                this.isPreparedStatment = true;
            }
        } else if (methodName.equals("clientPrepareStatement")) {
            if ((this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD1_DESC)) ||
                (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD2_DESC)) ||
                (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD3_DESC)) ||
                (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD4_DESC)) ||
                (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD5_DESC)) ||
                (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD6_DESC)) ||
                (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD7_DESC))) {
                this.isServerOrClientStatment = true;
            }
        } else if (methodName.equals("serverPrepareStatement")) {
            if ((this.description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD1_DESC)) ||
                (this.description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD2_DESC)) ||
                (this.description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD3_DESC)) ||
                (this.description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD4_DESC)) ||
                (this.description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD5_DESC)) ||
                (this.description.equals(MYSQL_CONNECTION1_SERVERPREPARESTATEMENT_METHOD6_DESC))) {
                this.isServerOrClientStatment = true;
            }
        }
        BTMLog.debugLogger.info(" [MySQL-Connection MethodAdviceAdapter]  : {} \t : {} \t : {}", className, methodName, desc);
    }

    @Override
    public void visitCode() {
        super.visitCode();
        // Placed after super.visitCode(), which emits onMethodEnter for ordinary methods, so the
        // begin call sits before the try range.
        mv.visitLabel(startFinally);
    }

    @Override
    protected void onMethodEnter() {
        // Transaction group: false is stored first so the local holds a value on every path, then
        // the receiver in slot 0 and the three names go to the begin call, whose boolean replaces
        // the false.
        if ((isCommit == true) || (isClose == true) || (isRollback == true)) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, okFlag);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcCommitCloseRollbackMethodBegin",
                               "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, okFlag);
        } else if ((isPrepareCall == true) || (isPreparedStatment == true) || (isServerOrClientStatment == true)) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, okFlag);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcPrepareCallPreparedStatmentMethodBegin",
                               "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, okFlag);
        }
    }
      
    @Override
    protected void onMethodExit(int opcode) {
        // ATHROW exits are left out because the throw lies inside the try range and the handler
        // added in visitMaxs reports it.
        if (opcode != ATHROW) {
            onFinally(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // Called after the last body instruction, so endFinally ends the range and starts the
        // handler; the null type catches any Throwable, and on entry the handler's stack holds
        // only the caught exception.
        Label endFinally = new Label();
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        // The stack limit forwarded is 4 above the one received, while the local limit is passed
        // on unchanged.
        mv.visitMaxs(maxStack + 4, maxLocals);
    }

    private void onFinally(int opcode) {
        if ((isCommit == true) || (isClose == true) || (isRollback == true)) {
            if (opcode == ATHROW) {
                // Keeps the exception for the rethrow while the copy is consumed by
                // recordSQLException.
                mv.visitInsn(DUP);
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
            // Pushing the opcode lets methodEnd receive which return kind, or ATHROW, ended the
            // method.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd",
                               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        } else if ((isPrepareCall == true) || (isPreparedStatment == true) || (isServerOrClientStatment == true)) {
            if (opcode == ATHROW) {
                mv.visitInsn(DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitVarInsn(ILOAD, okFlag);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            // Duplicates the top of stack for the end call's Object parameter: on an ARETURN this
            // is the returned statement, so the caller still gets it; on the handler path it is
            // the exception, since recordSQLException has already consumed the first copy.
            mv.visitInsn(DUP);
            // Slot 1 is the first parameter of an instance method, the SQL String that every
            // accepted descriptor begins with.
            mv.visitVarInsn(ALOAD,1);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);       
            mv.visitLdcInsn(description);
            mv.visitVarInsn(ILOAD,okFlag);
            mv.visitLdcInsn(opcode);
            // The descriptor reads Object, SQL text, class, method, descriptor, flag, opcode,
            // matching the push order above; the call is void, so the stack returns to its state
            // before the DUP.
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcPrepareCallPreparedStatmentMethodEnd", 
            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    } 
}
