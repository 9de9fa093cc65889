/*
 * Lists the six artifact kinds, each bound to a numeric type code, a dotted name key, a dotted
 * description key and a drawable resource from R. byType turns a numeric code back into a constant
 * by its position in values(). Enum constants are process-wide singletons, so the setters change
 * what every holder of a constant sees.
 */
package com.mironia.ss.app.domain;

import com.mironia.ss.app.R;

public enum Artifact {
	
	EXTRA_SHOUT(0, "artifact.extra.shout", "artifact.extra.shout.description", R.drawable.art_notification),
	QUANTUM_REPLY(1, "artifact.ultimate.reply", "artifact.ultimate.reply.description", R.drawable.art_ultimate_reply),
	TARDIS(2, "artifact.tardis", "artifact.tardis.description", R.drawable.ic_tardis),
	ULTRASONIC_SCREWDRIVER(3, "artifact.uss", "artifact.uss.description", R.drawable.ic_uss),
	ORBITAL_ECHO(4, "artifact.orbital.echo", "artifact.orbital.echo.description", R.drawable.art_echo_orbital),
    RANGEFINDER(5, "artifact.rangefinder", "artifact.rangefinder.description", R.drawable.art_distance);
	
	
	private int type;
	private String name;
	private String description;
    private int resourceId;
	
	Artifact(int type, String name, String description, int resourceId) {
		this.type = type;
		this.name = name;
		this.description = description;
		this.resourceId = resourceId;
	}
	
	/**
	 * Find Artifact by type
	 * @param type
	 * @return Artifact with passed type, otherwise returns null
	 */
	public static Artifact byType(int type){
		// The loop compares type with each position i in values(), not with the type field, so a
		// match needs 0 <= type < 6; each declared type equals its position, so byType(3) gives
		// ULTRASONIC_SCREWDRIVER, while byType(6) or byType(-1) leaves res at -1 and returns null.
		int res = -1;
		for (int i=0 ; i<Artifact.values().length ; i++){
			if (type == i) {
				res = i;
				break;
			}
		}
		return res < 0 ? null: Artifact.values()[res];
	}
	
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }
}
