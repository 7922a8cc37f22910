/*
 * Injects, at the start of a method body, a call to RootTracer.measureMethodBegin that receives
 * one chosen argument plus a measure id and a class-and-method key. captureArgs, run from
 * visitCode, turns the 1-based argument position into a local slot, loads the value with the
 * opcode for its type and picks the matching overload. If the position does not fit the parameter
 * list, no code is added and the measure is removed through MeasureUtil.
 */
package com.eg.agent.adapter;

import com.eg.agent.ux.MeasureUtil;
import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;

public class EgMeasureMethodVisitor extends MethodVisitor {

    private String methodName;
    private String className;
    private String description;
    private String measureId;
    /**
     * 1-based argument position; anything below 1 or above the parameter count makes the measure
     * invalid.
     */
    private int methodParamIndex;
    private String classWithMethodKey;
    private boolean isStaticMethod = false;

    public EgMeasureMethodVisitor(int access, MethodVisitor mv, String name, String desc, String owner, String measureId, int methodParamIndex,
            String classWithMethodKey) {
        super(Opcodes.ASM7, mv);
        this.className = owner;
        this.methodName = name;
        this.description = desc;
        this.measureId = measureId;
        this.methodParamIndex = methodParamIndex;
        this.classWithMethodKey = classWithMethodKey;
        if ((access & Opcodes.ACC_STATIC) != 0) {
            isStaticMethod = true;
        }
        BTMLog.debugLogger.info(" [EgMeasure MethodAdviceAdapter] : {} \t : {} \t : {} \t : {} \t :{} \t : {}", owner, name, desc, measureId,
            methodParamIndex, classWithMethodKey);
    }

    @Override
    public void visitCode() {
        // Calling super first lets the injected code open the body, ahead of any original
        // instruction.
        super.visitCode();
        captureArgs();
    }

    private void captureArgs() {
        Type[] argTypes = Type.getArgumentTypes(description);
        String args = null;
        int methodParamNumCount = argTypes.length;
        int methodParamIndex = this.methodParamIndex;
        int i = 0;
        // An instance method keeps the receiver in slot 0, so its arguments start at slot 1. A static
        // method has no receiver, so its arguments start at slot 0. Each earlier long or double takes
        // two slots. Example: position 2 reads argTypes[1] from slot 2 (instance) or from slot 1
        // (static) when argTypes[0] takes one slot.
        if (isStaticMethod) {
            i = 1;
            methodParamIndex = this.methodParamIndex - 1;
        }
        // For both kinds the test reduces to 1 <= position <= parameter count, because the static
        // -1 on the left matches the -1 on the right: a static method with 3 parameters accepts
        // position 3 (2 <= 2) and rejects 4 (3 <= 2 fails).
        if ((this.methodParamIndex >= 1) && (methodParamNumCount > 0) && (methodParamIndex <= (methodParamNumCount - i))) {
            Type paramType = argTypes[this.methodParamIndex - 1];
            // The local is reused here for the slot: start past any receiver, then add each
            // earlier parameter's size; an instance method (JI)V at position 2 gives 1 + 2 = 3.
            methodParamIndex = isStaticMethod ? 0 : 1;
            for (int k = 0; k < this.methodParamIndex - 1; k++) {
                methodParamIndex += argTypes[k].getSize();
            }
            // Each primitive gets its own load opcode and an overload with the same first
            // parameter type, so no boxing is emitted; boolean, byte, char and short all use ILOAD
            // since the JVM holds them as ints in locals.
            if (paramType.equals(Type.BOOLEAN_TYPE)) {
                mv.visitVarInsn(Opcodes.ILOAD, methodParamIndex);
                args = "(ZLjava/lang/String;Ljava/lang/String;)V";
            } else if (paramType.equals(Type.BYTE_TYPE)) {
                mv.visitVarInsn(Opcodes.ILOAD, methodParamIndex);
                args = "(BLjava/lang/String;Ljava/lang/String;)V";
            } else if (paramType.equals(Type.CHAR_TYPE)) {
                mv.visitVarInsn(Opcodes.ILOAD, methodParamIndex);
                args = "(CLjava/lang/String;Ljava/lang/String;)V";
            } else if (paramType.equals(Type.SHORT_TYPE)) {
                mv.visitVarInsn(Opcodes.ILOAD, methodParamIndex);
                args = "(SLjava/lang/String;Ljava/lang/String;)V";
            } else if (paramType.equals(Type.INT_TYPE)) {
                mv.visitVarInsn(Opcodes.ILOAD, methodParamIndex);
                args = "(ILjava/lang/String;Ljava/lang/String;)V";
            } else if (paramType.equals(Type.LONG_TYPE)) {
                mv.visitVarInsn(Opcodes.LLOAD, methodParamIndex);
                args = "(JLjava/lang/String;Ljava/lang/String;)V";
            } else if (paramType.equals(Type.FLOAT_TYPE)) {
                mv.visitVarInsn(Opcodes.FLOAD, methodParamIndex);
                args = "(FLjava/lang/String;Ljava/lang/String;)V";
            } else if (paramType.equals(Type.DOUBLE_TYPE)) {
                mv.visitVarInsn(Opcodes.DLOAD, methodParamIndex);
                args = "(DLjava/lang/String;Ljava/lang/String;)V";
            } else if (paramType.getDescriptor().equals("Ljava/lang/String;")) {
                mv.visitVarInsn(Opcodes.ALOAD, methodParamIndex);
                args = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
            } else {
                mv.visitVarInsn(Opcodes.ALOAD, methodParamIndex);
                args = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V";
            }
            // Pushed after the argument, giving the stack order value, id, key that the chosen
            // descriptor lists; the void call consumes all three.
            visitLdcInsn(measureId);
            visitLdcInsn(classWithMethodKey);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "measureMethodBegin", args, false);
        } else {
            // On this path the method body is left unchanged.
            BTMLog.logger.warn("[IC_For_APM] Invalid Measure; Param index doesn't match; Removing : {Measure id = " + measureId + "}");
            MeasureUtil.removeRuntimeInvalidMeasure(measureId, classWithMethodKey, 1);
        }

    }
}
