/*
 * Orders a caller's list of gateway services per device and backs off hosts that fail. One shared
 * instance is built by initialize from a random seed kept in SharedPreferences, and current
 * returns it, or null until a seed has been stored. select hashes the seed with each host to rank
 * them, moves hosts still cooling down to the end and returns at most three. failed starts or
 * lengthens a host's cooldown and transportSucceeded clears it, all three sharing the failures map
 * under the instance lock.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

final class GatewayPool {
    static final int MAX_HOSTS = 1000;
    static final int MAX_ATTEMPTS = 3;
    /**
     * Cooldown doubles per consecutive failure from 30 s: counts 1 to 4 give 30, 60, 120 and 240
     * s, and count 5 would give 480 s but is capped at 300 s.
     */
    static final long BASE_COOLDOWN_MS = 30_000L;
    static final long MAX_COOLDOWN_MS = 300_000L;
    private static final class Failure { final int count; final long until;
        Failure(int c,long u){count=c;until=u;}
    }
    private final String seed;
    /**
     * Iteration order follows the latest failure, since failed removes and re-puts a host; the
     * first key is the oldest and is evicted once MAX_HOSTS is reached. Expired entries stay and
     * keep their count.
     */
    private final LinkedHashMap<String,Failure> failures = new LinkedHashMap<>();
    private static volatile GatewayPool active;
    GatewayPool(String seed){
        if(seed==null||seed.isEmpty()) throw new IllegalArgumentException("Local selection seed required");
        this.seed=seed;
    }
    static synchronized void initialize(Context c){
        if(active!=null)return;
        SharedPreferences p=c.getSharedPreferences("gateway-selection",Context.MODE_PRIVATE);
        String s=p.getString("seed","");
        // If the new seed cannot be committed, active stays null so a later call retries instead
        // of ranking with a seed that would differ after restart.
        if(s.isEmpty()){s=UUID.randomUUID().toString();if(!p.edit().putString("seed",s).commit())return;}
        active=new GatewayPool(s);
    }
    static GatewayPool current(){return active;}
    /** Per-device ranking of a host: hex SHA-256 of the local seed and the host. */
    private String score(String value){
        try{byte[]d=MessageDigest.getInstance("SHA-256").digest((seed+"\n"+value).getBytes(StandardCharsets.UTF_8));
            // Fixed-length lowercase hex makes String comparison in select match the digest read
            // as an unsigned number.
            char[]h="0123456789abcdef".toCharArray();char[]o=new char[d.length*2];
            for(int i=0;i<d.length;i++){int b=d[i]&255;o[i*2]=h[b>>>4];o[i*2+1]=h[b&15];}
            return new String(o);
        }catch(Exception e){throw new IllegalStateException(e);}
    }
    /** Hosts not cooling down come first, ordered by descending score; cooling hosts follow by earliest expiry. */
    synchronized<T>List<T> select(List<T>signed,Function<T,String>hostOf,long now){
        if(signed.isEmpty()||signed.size()>MAX_HOSTS)throw new IllegalArgumentException("Bounded signed gateway list required");
        Map<String,T>by=new LinkedHashMap<>();Map<String,String>score=new HashMap<>();
        // Each host must be non-empty and unique, or the whole call throws.
        for(T service:signed){String host=hostOf.apply(service);if(host==null||host.isEmpty()||by.put(host,service)!=null)throw new IllegalArgumentException("Unique signed gateways required");score.put(host,score(host));}
        List<String>order=new ArrayList<>(by.keySet());
        // Non-cooling hosts sort before cooling ones; cooling hosts sort by earliest expiry;
        // otherwise, including equal expiries, the higher score comes first.
        order.sort((a,b)->{Failure fa=failures.get(a),fb=failures.get(b);boolean ca=fa!=null&&fa.until>now,cb=fb!=null&&fb.until>now;if(ca!=cb)return ca?1:-1;if(ca&&fa.until!=fb.until)return Long.compare(fa.until,fb.until);return score.get(b).compareTo(score.get(a));});
        List<T>selected=new ArrayList<>();for(int i=0;i<Math.min(order.size(),MAX_ATTEMPTS);i++)selected.add(by.get(order.get(i)));return selected;
    }
    /**
     * For example, a third failure at now=0 gives count 3, cooldown 30,000×4 = 120,000 ms, expiry
     * 120,000.
     */
    synchronized void failed(String host,long now){Failure previous=failures.remove(host);int count=previous==null?1:Math.min(5,previous.count+1);long cooldown=Math.min(MAX_COOLDOWN_MS,BASE_COOLDOWN_MS*(1L<<(count-1)));if(failures.size()>=MAX_HOSTS)failures.remove(failures.keySet().iterator().next());failures.put(host,new Failure(count,now+cooldown));}
    synchronized void transportSucceeded(String host){failures.remove(host);}
}
