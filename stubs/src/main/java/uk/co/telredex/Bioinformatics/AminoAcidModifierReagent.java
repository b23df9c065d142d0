// Stand-in for the host program's AminoAcidModifierReagent: a named modifier of a given type.
package uk.co.telredex.Bioinformatics;

public class AminoAcidModifierReagent {
	private final String _name;
	private final int _modificationType;

	public AminoAcidModifierReagent(String name, int modificationType) {
		_name = name;
		_modificationType = modificationType;
	}

	public String getName() {
		return _name;
	}

	public int getModificationType() {
		return _modificationType;
	}
}
