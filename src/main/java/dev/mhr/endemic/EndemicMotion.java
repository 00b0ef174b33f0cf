/*
 * Loads per-kind position loops from JSON resources on first use and caches them for flying
 * endemic entities until clear is called.
 */
package dev.mhr.endemic;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class EndemicMotion {
  /**
   * Filled lazily per kind. For example, with 301 positions, t=10 and id=5, the offset is 185,
   * (10+185)*3 = 585, and 585 mod 300 gives index 285.
   */
  private static final Map<EndemicKind,Vec3[]>LOOPS=new EnumMap<>(EndemicKind.class);
  private EndemicMotion(){}
  // Each entity gets its own phase offset into the shared loop, whose last position repeats the first.
  public static Vec3 sample(ServerLevel l,EndemicKind k,long t,int id){var a=LOOPS.computeIfAbsent(k,key->read(l,key));int f=(int)Math.floorMod((t+Math.floorMod(id*37,300))*3,Math.max(1,a.length-1));return a[f];}
  /**
   * Reads mhr:endemic/<id>.json, whose "positions" array holds [x,y,z] triples. A missing resource
   * becomes an IllegalStateException.
   */
  private static Vec3[]read(ServerLevel l,EndemicKind k){var id=new ResourceLocation("mhr","endemic/"+k.id()+".json");try(BufferedReader r=l.m_7654_().m_177941_().m_215597_(id)){var a=JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("positions");var out=new Vec3[a.size()];for(int i=0;i<out.length;i++){var p=a.get(i).getAsJsonArray();out[i]=new Vec3(p.get(0).getAsDouble(),p.get(1).getAsDouble(),p.get(2).getAsDouble());}return out;}catch(IOException e){throw new IllegalStateException("Missing endemic motion "+id,e);}}
  public static void clear(){LOOPS.clear();}
}
