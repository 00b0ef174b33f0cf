/*
 * Builds world-space combat volumes from a creature's posed cubes and finds the nearest cube that
 * a line segment enters. Each Cube is tied to a bone, and its eight corners are placed by that
 * bone's pose matrix. Cubes are skipped when their bone is hidden or when their brokenMask shares
 * a bit with the caller's broken mask. trace maps the segment into each cube's own unit-box space,
 * intersects it there, and keeps the hit with the smallest fraction along the segment.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.combat.CombatVolume;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntPredicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class TigrexSurface {
  /**
   * A cube is kept only if its bone passes visible, its brokenMask shares no bit with broken, and
   * its pose has a nonzero 3x3 determinant, which leaves out bones collapsed to zero scale. A null
   * query keeps every such volume; otherwise only volumes whose bounds pass the test against query
   * are kept.
   */
  public static List<CombatVolume> volumes(List<Cube> cubes,Matrix4f[] pose,Vec3 origin,IntPredicate visible,int broken,AABB query){
    ArrayList<CombatVolume> out=new ArrayList<>();
    for(Cube c:cubes)if(visible.test(c.bone)&&(c.brokenMask&broken)==0&&Math.abs(pose[c.bone].determinant3x3())>1.0e-12F){
      CombatVolume v=new CombatVolume(c.part,origin,new Matrix4f(pose[c.bone]).mul(CombatVolume.cube(c.corners,0)));
      if(query==null||v.bounds().m_82381_(query))out.add(v);
    }
    return out;
  }
  private TigrexSurface(){}

  public static Optional<Hit> trace(List<Cube> cubes,Matrix4f[] pose,Vector3f from,Vector3f to,IntPredicate visibleBone){
    return trace(cubes,pose,from,to,visibleBone,0);
  }

  /**
   * Passing 0 for broken, as the shorter overload does, skips no cube for being broken.
   */
  public static Optional<Hit> trace(List<Cube> cubes,Matrix4f[] pose,Vector3f from,Vector3f to,IntPredicate visibleBone,int broken){
    if(!from.isFinite()||!to.isFinite()) throw new IllegalArgumentException("Nonfinite ray");
    Vector3f delta=new Vector3f(to).sub(from);
    // A segment shorter than about 1e-7 has no usable direction, so it reports no hit.
    if(delta.lengthSquared()<1.0e-14F) return Optional.empty();
    Hit best=null;
    for(int cubeIndex=0;cubeIndex<cubes.size();cubeIndex++){
      Cube cube=cubes.get(cubeIndex);
      if(cube.bone>=pose.length) throw new IllegalArgumentException("Missing bone");
      if(!visibleBone.test(cube.bone)||(cube.brokenMask&broken)!=0) continue;
      Matrix4f world=pose[cube.bone];
      // Corners 4, 2 and 1 minus corner 0 give the cube's edge vectors, so the inverted basis maps
      // the cube onto the unit box from 0 to 1 on each axis.
      Vector3f origin=world.transformPosition(new Vector3f(cube.corners[0]));
      Vector3f x=world.transformPosition(new Vector3f(cube.corners[4])).sub(origin);
      Vector3f y=world.transformPosition(new Vector3f(cube.corners[2])).sub(origin);
      Vector3f z=world.transformPosition(new Vector3f(cube.corners[1])).sub(origin);
      Matrix3f basis=new Matrix3f(x,y,z);
      if(Math.abs(basis.determinant())<1.0e-12F) continue;
      basis.invert();
      Vector3f localFrom=basis.transform(new Vector3f(from).sub(origin));
      Vector3f localRay=basis.transform(new Vector3f(delta));
      float entry=Float.NEGATIVE_INFINITY,exit=Float.POSITIVE_INFINITY;
      int entryAxis=-1,exitAxis=-1;
      float entrySign=0,exitSign=0;
      boolean miss=false;
      for(int axis=0;axis<3;axis++){
        float start=localFrom.get(axis),direction=localRay.get(axis);
        // A ray parallel to an axis's slabs can only hit if its start already lies between 0 and 1
        // on that axis.
        if(Math.abs(direction)<1.0e-9F){
          if(start<0||start>1){miss=true;break;}
          continue;
        }
        // sign -1 means the ray enters through the 0 plane, and 1 means the 1 plane. For example,
        // a start of -0.5 with direction 2 gives 0.25 and 0.75, so it enters at 0.25 on the -axis
        // face. A start of 1.5 with direction -2 swaps to 0.25 and 0.75 with sign 1, so it enters
        // on the +axis face.
        float first=(0-start)/direction,second=(1-start)/direction,sign=-1;
        if(first>second){float t=first;first=second;second=t;sign=1;}
        if(first>entry){entry=first;entryAxis=axis;entrySign=sign;}
        if(second<exit){exit=second;exitAxis=axis;exitSign=-sign;}
        if(entry>exit){miss=true;break;}
      }
      if(miss||exit<0) continue;
      // A negative entry means the start is inside the cube, so the exit face and exit fraction
      // are used instead.
      boolean inside=entry<0;
      float fraction=inside?exit:entry;
      int axis=inside?exitAxis:entryAxis;
      float sign=inside?exitSign:entrySign;
      // The >= comparison lets an earlier cube win a tie with a later one.
      if(axis<0||fraction<0||fraction>1||best!=null&&fraction>=best.fraction) continue;
      Vector3f normal=new Vector3f();normal.setComponent(axis,sign);
      // Transforming by the transpose of the inverted basis keeps the normal perpendicular to the
      // face under non-uniform scaling. The transpose changes basis in place, which is harmless
      // here because basis is not used again.
      basis.transpose().transform(normal).normalize();
      best=new Hit(cube.bone,cube.part,cube.meat,cubeIndex,fraction,new Vector3f(delta).mul(fraction).add(from),normal);
    }
    return Optional.ofNullable(best);
  }
  public record Cube(int bone,int part,int meat,float[][]corners,int brokenMask){
    public Cube(int bone,int part,int meat,float[][]corners){this(bone,part,meat,corners,0);}
    /**
     * The constructor rejects negative ids and any corner count other than eight. It copies the
     * corners, and the accessor returns a fresh copy as well, so callers cannot change a stored
     * Cube.
     */
    public Cube{if(bone<0||part<0||meat<0||corners.length!=8) throw new IllegalArgumentException("Cube metadata");corners=copy(corners);}
    private static float[][]copy(float[][]input){float[][]out=new float[8][3];for(int i=0;i<8;i++){if(input[i].length!=3) throw new IllegalArgumentException("Corner");for(int j=0;j<3;j++){if(!Float.isFinite(input[i][j])) throw new IllegalArgumentException("Nonfinite corner");out[i][j]=input[i][j];}}return out;}
    public float[][]corners(){return copy(corners);}
  }
  public record Hit(int bone,int part,int meat,int cube,float fraction,Vector3f position,Vector3f normal){
    public Hit{position=new Vector3f(position);normal=new Vector3f(normal);}
    public Vector3f position(){return new Vector3f(position);}
    public Vector3f normal(){return new Vector3f(normal);}
  }
}
