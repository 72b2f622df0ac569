package nz.co.valdevia.cocktailparty
