/*
 * Holds the choices of the search filter form as plain mutable state, with no checks on the values
 * that are set. The defaults describe an untouched form: empty text fields, male, FIT as the
 * source, and 0 for every list choice. provincia gets its 0 from Java's default for int rather
 * than from an initializer. Each getter returns exactly the value last passed to its setter.
 */
package air.discutiamo.ClassificaFIT;

public class Save_filtro {
	// tessera: stringa
	private String tessera = "";
	// nome: stringa
	private String nome = "";
	// cognome: stringa
	private String cognome = "";
	// sessom: true(Maschi)/false(Femmine)
	private boolean sessom = true;
	// categoria: id dell'elemento scelto
	private int categoria = 0;
	// regione: id dell'elemento scelto
	private int regione = 0;
	// classifica: id dell'elemento scelto
	private int classifica = 0;
	// fit: true(FIT)/false(TP RA)
	private boolean fit = true;
	// provincia: id dell'elemento scelto
	private int provincia;

	public String getCognome() {
		return cognome;
	}

	public void setCognome(String cognome) {
		this.cognome = cognome;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public boolean getSessoM() {
		return sessom;
	}

	public void setSesso(boolean sessom) {
		this.sessom = sessom;
	}

	public String getTessera() {
		return tessera;
	}

	public void setTessera(String tessera) {
		this.tessera = tessera;
	}

	public int getClassifica() {
		return classifica;
	}

	public void setClassifica(int classifica) {
		this.classifica = classifica;
	}

	public int getRegione() {
		return regione;
	}

	public void setRegione(int regione) {
		this.regione = regione;
	}

	public int getCategoria() {
		return categoria;
	}

	public void setCategoria(int categoria) {
		this.categoria = categoria;
	}
	
	public boolean isFit() {
		return fit;
	}

	public void setFit(boolean fit) {
		this.fit = fit;
	}

	public int getProvincia() {
		return provincia;
	}

	public void setProvincia(int provincia) {
		this.provincia = provincia;
	}

}
