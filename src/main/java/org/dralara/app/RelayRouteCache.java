/*
 * Normalizes relay URLs and chooses which ones to try. merge canonicalizes the preferred routes in
 * order and then the sorted discovered routes, silently drops invalid ones and stops at MAX.
 * sample returns an optional pinned route plus a rotating window over the rest, with the cursor to
 * resume from after each pick.
 */
package org.dralara.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

/** Selects a bounded set of canonical public relay routes. */
final class RelayRouteCache {
    static final int MAX=32;

    static final class Sample {
        final List<String>routes=new ArrayList<>();
        /**
         * cursorAfter.get(i) is the cursor to keep if routes.get(i) is the route that gets used.
         */
        final List<Integer>cursorAfter=new ArrayList<>();
    }

    /** Deterministically merges preferred routes ahead of sorted discovered routes. */
    static LinkedHashSet<String>merge(Collection<String>preferred,Collection<String>discovered){
        LinkedHashSet<String>out=new LinkedHashSet<>();
        for(String route:preferred)try{if(out.size()<MAX)out.add(canonical(route));else break;}catch(Exception ignored){}
        // The TreeSet sorts and deduplicates the discovered routes, so their order does not depend
        // on how the collection iterates.
        for(String route:new TreeSet<>(discovered))try{if(out.size()<MAX)out.add(canonical(route));else break;}catch(Exception ignored){}
        return out;
    }

    /** Accepts only canonical HTTPS relay URLs on public hosts ending in /index.php. */
    static String canonical(String u)throws Exception{
        if(u==null||u.length()>512)throw new IllegalArgumentException("Relay URL bound");
        URI x=new URI(u);String h=x.getHost(),p=x.getRawPath();
        // Rejects hosts made only of digits and dots, single-label hosts, explicit ports, user
        // info, queries, fragments and paths containing "..".
        if(!"https".equals(x.getScheme())||h==null||h.length()>253||h.indexOf('.')<0||h.matches("[0-9.]+")||
                h.endsWith(".local")||h.endsWith(".internal")||x.getRawUserInfo()!=null||x.getRawQuery()!=null||
                x.getRawFragment()!=null||x.getPort()!=-1||p==null||!p.matches("/[A-Za-z0-9_./-]*")||
                p.contains("..")||!p.endsWith("/index.php"))throw new IllegalArgumentException("Canonical public relay required");
        return x.toASCIIString();
    }

    /** Returns the preferred route first, if present, then round-robin candidates without duplicates. */
    static Sample sample(Collection<String>routes,String preferred,int cursor){
        LinkedHashSet<String>clean=new LinkedHashSet<>();
        for(String r:routes)if(r!=null&&!r.isEmpty())clean.add(r);
        // The route is pinned only if it appears among the cleaned routes; removing it keeps it
        // out of the rotation.
        boolean fixed=preferred!=null&&clean.remove(preferred);
        List<String>rotation=new ArrayList<>(clean);int start=rotation.isEmpty()?0:Math.floorMod(cursor,rotation.size());
        Sample sample=new Sample();
        // The pinned route records start as its cursor, so using it does not advance the rotation.
        if(fixed){sample.routes.add(preferred);sample.cursorAfter.add(start);}
        // Yields at most three routes: the pinned one plus two, or three rotating. With 5 rotating
        // and cursor 7, start is 2, the picks are 2,3,4 and cursorAfter is 3,4,0.
        for(int n=0;n<Math.min(fixed?2:3,rotation.size());n++){
            sample.routes.add(rotation.get((start+n)%rotation.size()));sample.cursorAfter.add((start+n+1)%rotation.size());
        }
        return sample;
    }
}
