/*
 * Holds a player's twelve values in one fixed array: setParametri fills a slot by index, and
 * getParamN reads back slot N, or null if that slot was never set.
 */
package air.discutiamo.ClassificaFIT;

/**
 * Un giocatore trovato dal wrapper: i dodici valori param0..param11 della risposta XML.
 */
public class Giocatore {
	private String[] parametri = new String[12];

	/**
	 * The index must be 0 to 11, or the array throws ArrayIndexOutOfBoundsException; setting the
	 * same index again overwrites the earlier value.
	 */
	public void setParametri(int indice, String valore) {
		parametri[indice] = valore;
	}

	public String getParam0() {
		return parametri[0];
	}

	public String getParam1() {
		return parametri[1];
	}

	public String getParam2() {
		return parametri[2];
	}

	public String getParam3() {
		return parametri[3];
	}

	public String getParam4() {
		return parametri[4];
	}

	public String getParam5() {
		return parametri[5];
	}

	public String getParam6() {
		return parametri[6];
	}

	public String getParam7() {
		return parametri[7];
	}

	public String getParam8() {
		return parametri[8];
	}

	public String getParam9() {
		return parametri[9];
	}

	public String getParam10() {
		return parametri[10];
	}

	public String getParam11() {
		return parametri[11];
	}
}
