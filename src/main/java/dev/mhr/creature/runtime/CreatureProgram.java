/*
 * Parses a JSON creature behaviour program into immutable states and runs it as a tick-driven
 * state machine. read checks every field up front, so a Runner can rely on resolved transition
 * targets, bounded event times and positive weights. A Runner comes from start or restore. The
 * caller then feeds it non-decreasing ticks with metrics, flags and a random sample through
 * advance. Each call fires timeline events, samples active hitboxes and may pick a weighted
 * transition, and all output goes to the Host callbacks.
 */
package dev.mhr.creature.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CreatureProgram {
    /**
     * Receives every effect of a Runner: action starts with their age, event starts (active true)
     * and ends (active false), hitbox windows in state-age ticks, transition decisions with all
     * candidates, and clear before each new action and on stop.
     */
    public interface Host {
        void beginAction(String actionId,double age,boolean restored); void event(JsonObject event,boolean active); void sampleHitbox(JsonObject event,double fromAge,double toAge); void decision(String from,String selected,List<Candidate> candidates); void clear(); }
    /**
     * A flag condition uses name and flag; a range condition uses name with an inclusive min..max
     * and ignores flag.
     */
    public record Condition(String op,String name,boolean flag,double min,double max) {
        boolean matches(Map<String, Double> metrics, Map<String, Boolean> flags) {
            // A flag that is absent or mapped to null never matches, whatever value is expected.
            if (op.equals("flag")) return flags.containsKey(name) && flags.get(name) != null && flags.get(name) == flag;
            // Missing, NaN or infinite metrics fail; bounds are inclusive, so min 0 and max 10
            // accept a value of exactly 10.
            Double value = metrics.get(name); return value != null && Double.isFinite(value) && value >= min && value <= max; } }
    public record Transition(String to,double after,double weight,List<Condition> conditions){}
    public record Event(String id,double at,Double end,JsonObject payload){}
    public record State(String id,String action,double duration,List<Event> events,List<Transition> transitions){}
    /**
     * checks holds one result per condition, in order; eligible is timeReady with every check
     * true. Record equality on lists of these drives the repeat suppression in advance.
     */
    public record Candidate(String to,double weight,boolean timeReady,List<Condition> conditions,List<Boolean> checks,boolean eligible){}
    private final Map<String,State> states; private final String entry; private final String modelHash; private final JsonObject eventBindings;
    /**
     * The state map is copied unmodifiable and the bindings deep-copied, so later edits to the
     * parsed JSON do not reach a running program.
     */
    private CreatureProgram(Map<String,State> states,String entry,String modelHash,JsonObject eventBindings) { this.states=Map.copyOf(states); this.entry=entry; this.modelHash=modelHash; this.eventBindings=eventBindings.deepCopy(); }
    public static CreatureProgram read(Reader reader) {
        JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
        // Schema, clock and enabled must all match before anything else is read; a disabled
        // program is rejected rather than loaded.
        if (!data.get("schema").getAsString().equals("mhr-creature-program-v1") || !data.get("clock").getAsString().equals("server_ticks") || !data.get("enabled").getAsBoolean()) throw new IllegalArgumentException("Disabled/unsupported creature program");
        // The model identity must be exactly 64 lowercase hex characters; each Runner compares it
        // with the caller's expected hash.
        String hash=data.get("model_sha256").getAsString(); if(!hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Missing model identity");
        JsonObject eventBindings = data.getAsJsonObject("event_bindings");
        if (eventBindings == null) throw new IllegalArgumentException("Missing event bindings");
        LinkedHashMap<String,State> states=new LinkedHashMap<>();
        // Durations must be at least 0.0001 and at most 20000 ticks, and they bound every event
        // time and transition delay in this state.
        for(JsonElement stateElement:data.getAsJsonArray("states")){JsonObject s=stateElement.getAsJsonObject();String id=s.get("id").getAsString();double duration=finite(s,"duration_ticks",0.0001,20_000);
            // An event must start strictly before the state ends and end after it starts if it has
            // an end, and hitboxes must have an end. Ids must be unique within the state, which
            // the set insertion checks.
            var events=new ArrayList<Event>(); var eventIds=new LinkedHashSet<String>(); for(JsonElement eventElement:s.getAsJsonArray("events")){JsonObject e=eventElement.getAsJsonObject();String eventId=e.get("id").getAsString();String kind=e.get("kind").getAsString();double at=finite(e,"at",0,duration);Double end=e.has("end") && !e.get("end").isJsonNull()?finite(e,"end",0,duration):null;if(at>=duration||(end!=null&&end<=at)||(kind.equals("hitbox")&&end==null)||!Set.of("hitbox","sound","vfx").contains(kind)||!eventIds.add(eventId)) throw new IllegalArgumentException("Invalid timeline event");
                // max_hits must be a whole number from 1 to 32, and more than one hit needs an
                // interval of at least one tick; damage and knockback are only range-checked here.
                if (kind.equals("hitbox")) { finite(e,"damage",0.0001,10_000); finite(e,"knockback",0,10); double hits=finite(e,"max_hits",1,32); double interval=finite(e,"hit_interval",0,20_000); if(hits!=Math.rint(hits)||(hits>1&&interval<1)) throw new IllegalArgumentException("Invalid hit budget"); }
                else { JsonObject bindings=eventBindings.getAsJsonObject(kind); String ref=e.get("ref").getAsString(); if(bindings==null||!bindings.has(ref)||!bindings.get(ref).isJsonObject()) throw new IllegalArgumentException("Unresolved event binding"); JsonObject binding=bindings.getAsJsonObject(ref); if(!binding.has("resource")||!binding.get("resource").getAsString().matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")) throw new IllegalArgumentException("Invalid event resource"); }
                // Sound and vfx events reach here only after their ref resolved to an object under
                // event_bindings[kind] whose resource has the namespace:path form.
                events.add(new Event(eventId,at,end,e.deepCopy())); }
            // Only four flag names with a JSON boolean value and three range names with min not
            // above max are accepted; any other op or name rejects the whole program.
            var transitions=new ArrayList<Transition>(); for(JsonElement transitionElement:s.getAsJsonArray("transitions")){JsonObject tr=transitionElement.getAsJsonObject();var cs=new ArrayList<Condition>();for(JsonElement c:tr.getAsJsonArray("conditions")){JsonObject o=c.getAsJsonObject();String op=o.get("op").getAsString(),name=o.get("name").getAsString();if(op.equals("flag")&&Set.of("target_valid","enraged","tired","grounded").contains(name)){if(!o.getAsJsonPrimitive("value").isBoolean())throw new IllegalArgumentException("Expected Boolean flag");cs.add(new Condition(op,name,o.get("value").getAsBoolean(),0,0));} else if(op.equals("range")&&Set.of("target_distance_blocks","target_angle_degrees","health_fraction").contains(name)){double min=finite(o,"min",-1e6,1e6),max=finite(o,"max",-1e6,1e6);if(min>max)throw new IllegalArgumentException("Inverted condition range");cs.add(new Condition(op,name,false,min,max));} else throw new IllegalArgumentException("Unknown condition implementation");}
                // after_ticks cannot exceed the state duration, so every transition becomes
                // time-ready before the state ends; weights must be positive for the weighted
                // pick.
                transitions.add(new Transition(tr.get("to").getAsString(),finite(tr,"after_ticks",0,duration),finite(tr,"weight",0.0001,1_000_000_000),List.copyOf(cs)));}
            // The size checks run first, so a state with more than 256 events or transitions is
            // never stored; a repeated id shows up as put returning the earlier state.
            if(events.size()>256||transitions.size()>256||states.put(id,new State(id,s.get("action").getAsString(),duration,List.copyOf(events),List.copyOf(transitions)))!=null)throw new IllegalArgumentException("Oversized/duplicate state");}
        String entry=data.get("entry").getAsString(); if(states.isEmpty()||states.size()>1024||!states.containsKey(entry)) throw new IllegalArgumentException("Missing entry");
        // Targets are resolved only after all states are read, so a transition may point to a
        // state declared later.
        for(State s:states.values())for(Transition t:s.transitions) if(!states.containsKey(t.to())) throw new IllegalArgumentException("Missing transition target");
        // finite requires a JSON number that is finite and lies within min..max, both ends
        // inclusive.
        return new CreatureProgram(states,entry,hash,eventBindings);} private static double finite(JsonObject o,String n,double min,double max){if(!o.getAsJsonPrimitive(n).isNumber())throw new IllegalArgumentException("Expected number: "+n);double v=o.get(n).getAsDouble();if(!Double.isFinite(v)||v<min||v>max)throw new IllegalArgumentException("Out of range: "+n);return v;}
    /**
     * Returns a deep copy of one binding, so callers may modify it; an unknown kind or ref throws.
     */
    public JsonObject eventBinding(String kind, String reference) {
        JsonObject bindings = eventBindings.getAsJsonObject(kind);
        if (bindings == null || !bindings.has(reference)) throw new IllegalArgumentException("Unknown event binding");
        return bindings.getAsJsonObject(reference).deepCopy();
    }
    /**
     * start begins at the entry state with age 0; restore resumes a named state at a given age.
     */
    public Runner start(Host host,String expectedHash,double tick){return new Runner(host,expectedHash,entry,0,tick,false);} public Runner restore(Host host,String expectedHash,String stateId,double age,double tick){return new Runner(host,expectedHash,stateId,age,tick,true);}
    public final class Runner { private final Host host; private State state; private double entered,observed; private boolean stopped; private List<Candidate>last=List.of(); private final Set<String>fired=new LinkedHashSet<>(); private final Map<String,Event>active=new LinkedHashMap<>();
        /**
         * entered is back-dated to tick minus age, so age() equals the supplied age right away. On
         * restore, every event at or before that age is marked fired so it is not replayed, and
         * nothing is emitted. A fresh start emits the events due at age 0.
         */
        private Runner(Host host,String expectedHash,String state,double age,double tick,boolean restored){if(!modelHash.equals(expectedHash)||!states.containsKey(state)||!Double.isFinite(age)||age<0||!Double.isFinite(tick)||!Double.isFinite(tick-age))throw new IllegalArgumentException("Invalid runtime identity/clock");this.host=host;this.state=states.get(state);entered=tick-age;observed=tick;host.clear();if(restored)for(Event e:this.state.events)if(e.at<=age)fired.add(e.id);host.beginAction(this.state.action,age,restored);if(!restored)emit(0,0);}
        /**
         * After a transition, entered is set to the transition tick, so age restarts at 0 even if
         * the tick went past the transition delay.
         */
        public String state(){return state.id;} public double age(){return observed-entered;} public boolean stopped(){return stopped;}
        /**
         * Ticks must never go backwards and random must lie in [0,1); a repeated tick is a no-op.
         * Events are emitted only up to the state duration. Each transition then becomes a
         * candidate, eligible once its delay has passed and all conditions match. For weights 1
         * and 3 with random 0.5, roll is 2: the first leaves 1, and the second drives it to -2 and
         * is selected.
         */
        public void advance(double tick,Map<String,Double>metrics,Map<String,Boolean>flags,double random){if(stopped)return;if(!Double.isFinite(tick)||tick<observed||!Double.isFinite(random)||random<0||random>=1)throw new IllegalArgumentException("Invalid monotonic clock/random sample");if(tick==observed)return;double oldAge=observed-entered;observed=tick;double age=tick-entered;emit(oldAge,Math.min(age,state.duration));var candidates=new ArrayList<Candidate>();double total=0;for(Transition tr:state.transitions){var checks=tr.conditions.stream().map(c->c.matches(metrics,flags)).toList();boolean time=age>=tr.after,ok=time&&checks.stream().allMatch(Boolean::booleanValue);candidates.add(new Candidate(tr.to,tr.weight,time,tr.conditions,checks,ok));if(ok)total+=tr.weight;}
            // Weighted pick among the eligible transitions using the supplied random sample.
            if(total>0){double roll=random*total;String selected=null;for(Candidate c:candidates){if(!c.eligible)continue;selected=c.to;if((roll-=c.weight)<0)break;}host.decision(state.id,selected,List.copyOf(candidates));clearEvents();host.clear();state=states.get(selected);entered=tick;fired.clear();last=List.of();host.beginAction(state.action,0,false);emit(0,0);return;}
            // This is reached only when nothing was eligible. A null decision is reported only if
            // some candidate or check changed since the last call. A state with no transitions
            // stops once its duration has passed; with transitions it keeps waiting.
            if(!candidates.equals(last))host.decision(state.id,null,List.copyOf(candidates));last=List.copyOf(candidates);if(age>=state.duration&&state.transitions.isEmpty())stop();}
        /**
         * Events not yet fired with at <= age start in time order, and those with an end stay
         * active. Active hitboxes are sampled over the overlap of this step with their window. For
         * at 5 and end 10, a step from 4 to 8 samples 5..8, and a step from 8 to 12 samples 8..10
         * and then ends it. Ending iterates a copy because it removes from the map.
         */
        private void emit(double oldAge,double age){var due=new ArrayList<Event>();for(Event e:state.events)if(!fired.contains(e.id)&&e.at<=age)due.add(e);due.sort(Comparator.comparingDouble(e->e.at));for(Event e:due){fired.add(e.id);host.event(e.payload.deepCopy(),true);if(e.end!=null)active.put(e.id,e);}for(Event e:active.values())if(e.payload.get("kind").getAsString().equals("hitbox")){double from=Math.max(oldAge,e.at),to=Math.min(age,e.end);if(to>from)host.sampleHitbox(e.payload.deepCopy(),from,to);}for(Event e:List.copyOf(active.values()))if(e.end<=age){host.event(e.payload.deepCopy(),false);active.remove(e.id);}}
        /**
         * Sends an end for each still-active event, so every started event with an end receives
         * one before the action changes or the runner stops.
         */
        private void clearEvents(){for(Event e:active.values())host.event(e.payload.deepCopy(),false);active.clear();}
        /**
         * Repeated calls do nothing; once stopped, advance returns immediately.
         */
        public void stop(){if(stopped)return;clearEvents();host.clear();stopped=true;} } }
