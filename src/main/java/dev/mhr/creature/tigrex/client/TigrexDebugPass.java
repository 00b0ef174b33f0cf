/*
 * Reports whether an Iris shadow pass is rendering by finding IrisApi reflectively under two
 * package names, once at class load. If neither loads, shadow() always returns false.
 */
package dev.mhr.creature.tigrex.client;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Reflection-safe detection of an Iris shadow pass. */
public final class TigrexDebugPass{
	private static final BooleanSupplier SHADOW=probe();

	private TigrexDebugPass(){}

	public static boolean shadow(){
		return SHADOW.getAsBoolean();
	}

	private static BooleanSupplier probe(){
		for(var name: new String[]{"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"}){
			try{
				var type=Class.forName(name);
				var instance=type.getMethod("getInstance").invoke(null);
				Method method=type.getMethod("isRenderingShadowPass");
				// A reflective failure during a call counts as no shadow pass.
				return()->{
					try{
						return(Boolean)method.invoke(instance);
					}catch(ReflectiveOperationException ignored){
						return false;
					}
				};
			}catch(ReflectiveOperationException | LinkageError ignored){}
		}
		return()->false;
	}
}
